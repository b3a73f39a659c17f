/*
 * Pairs a reward id with a member id, as DatabaseHandler stores and returns them; both are fixed
 * at construction.
 */
package com.galrevia.main.model;

/**
 * A reward that a member has read.
 */
public class RewardsRead {
	private int rewardId;
	private int userId;

	public RewardsRead(int rewardId, int userId) {
		this.rewardId = rewardId;
		this.userId = userId;
	}

	public int getRewardId() {
		return rewardId;
	}

	public int getUserId() {
		return userId;
	}
}
