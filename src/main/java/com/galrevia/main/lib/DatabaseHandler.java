/*
 * Stores read marks as reward_id and user_id rows in one SQLite table. addRewardsRead writes a
 * mark, optionally only when the pair is new, and getAllRewardsReadByUserId returns one member's
 * marks. Each method opens the database and closes it before returning.
 */
package com.galrevia.main.lib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.galrevia.main.model.RewardsRead;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps which rewards each member has read.
 */
public class DatabaseHandler extends SQLiteOpenHelper {
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "cl_rewards";
	private static final String TABLE_REWARDS_READ = "rewards_read";
	private static final String KEY_REWARD_ID = "reward_id";
	private static final String KEY_USER_ID = "user_id";

	public DatabaseHandler(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The table has no key or unique constraint, so duplicates are avoided only by the check
		// in addRewardsRead.
		db.execSQL("CREATE TABLE " + TABLE_REWARDS_READ + " (" + KEY_REWARD_ID + " INTEGER, "
				+ KEY_USER_ID + " INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// An upgrade drops the table, losing every stored mark.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_REWARDS_READ);
		onCreate(db);
	}

	/**
	 * Stores that a member read a reward. With unique set, a pair already stored isn't stored
	 * again.
	 */
	public void addRewardsRead(RewardsRead read, boolean unique) {
		SQLiteDatabase db = getWritableDatabase();
		String[] args = { String.valueOf(read.getRewardId()), String.valueOf(read.getUserId()) };
		Cursor cursor = db.rawQuery("SELECT 1 FROM " + TABLE_REWARDS_READ + " WHERE " + KEY_REWARD_ID
				+ " = ? AND " + KEY_USER_ID + " = ?", args);
		// True when at least one row matches the pair.
		boolean stored = cursor.moveToFirst();
		cursor.close();
		// With unique false, the row is inserted even when the pair already exists, so a pair can
		// be stored twice.
		if (!unique || !stored) {
			ContentValues values = new ContentValues();
			values.put(KEY_REWARD_ID, read.getRewardId());
			values.put(KEY_USER_ID, read.getUserId());
			db.insert(TABLE_REWARDS_READ, null, values);
		}
		db.close();
	}

	public List<RewardsRead> getAllRewardsReadByUserId(int userId) {
		List<RewardsRead> reads = new ArrayList<RewardsRead>();
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT " + KEY_REWARD_ID + " FROM " + TABLE_REWARDS_READ + " WHERE "
				+ KEY_USER_ID + " = ?", new String[] { String.valueOf(userId) });
		// Duplicate rows come back as duplicate entries, one per stored row; an empty table gives
		// an empty list.
		while (cursor.moveToNext()) {
			reads.add(new RewardsRead(cursor.getInt(0), userId));
		}
		cursor.close();
		db.close();
		return reads;
	}
}
