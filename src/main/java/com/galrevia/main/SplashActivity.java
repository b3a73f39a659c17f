/*
 * Shows the splash screen while two background tasks chain together: FetchXmlTask downloads an XML
 * list of web-service URLs and merges it into the application's URL map. If the stored preferences
 * say a user is logged in, it then starts LoginTask with the login and card URLs. Otherwise it
 * opens LoginActivity. LoginTask logs in again with the stored username and password and may
 * download the membership card image. On success it calls back into login(), which builds the User
 * from preferences and opens CLMainActivity. Every network or parse failure becomes a null result,
 * which routes the user to LoginActivity.
 */
package com.galrevia.main;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.galrevia.main.base.CLApplication;
import com.galrevia.main.base.CLMainActivity;
import com.galrevia.main.lib.CLUtil;
import com.galrevia.main.lib.User;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class SplashActivity extends Activity {
    
    // Never resolve external entities in the downloaded XML
    private static final EntityResolver NO_EXTERNAL_ENTITIES = new EntityResolver() {
        @Override
        public InputSource resolveEntity(String publicId, String systemId) {
            return new InputSource(new StringReader(""));
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);

        CLApplication application = (CLApplication)getApplication();
        // The hashstring is the MD5 of the mobile app key alone. The login request later hashes
        // the key, username and password together.
        String url = String.format(
            "%s?mobile_app_key=%s&hashstring=%s", 
            application.getWsGeneralUrl(),
            application.getMobileAppKey(),
            CLUtil.md5(application.getMobileAppKey()));

        // The URL is passed as the single varargs element, so it arrives as uri[0] in
        // doInBackground.
        new FetchXmlTask(this).execute(url);
    }
    
    /**
     * Parse DOM Doc and filter out data we want.
     */
    private static HashMap<String, String> parseDom(Document dom) {
        HashMap<String, String> results = new HashMap<String, String>();
        
        Element root = dom.getDocumentElement();
        NodeList items = root.getFirstChild().getChildNodes();
        int count = items.getLength();
        Node node;
        for (int i = 0; i < count; ++i) {
            node = items.item(i);
            
            // Each key is in <key>
            if (node.getNodeName().equalsIgnoreCase("key")) {
                
                // The value of the key is in the node after <key>
                results.put(node.getTextContent(), node.getNextSibling().getTextContent());   
            }
        }

        return results;
    }
    
    /**
     * Static nested class holding an explicit activity reference. Its result, null or a URL map,
     * decides in onPostExecute whether to log in again automatically or show LoginActivity.
     */
    static class FetchXmlTask extends AsyncTask<String, String, HashMap<String, String>> {

        private SplashActivity mActivity;
        
        public FetchXmlTask(SplashActivity activity) {
            mActivity = activity;
        }

        @Override
        protected void onPostExecute(HashMap<String, String> results) {
            Log.i("CL_Splash", "oNPostExecute");
            CLApplication application = (CLApplication)mActivity.getApplication();
            if (results != null) {
                application.updateUrlMap(results);
            }
            // Decided by the stored logged_in flag, not by CLApplication.isLoggedIn(). That flag
            // is set by commitUserPreferences and cleared by logout.
            if (application.getPreferences().getBoolean("logged_in", false)) {
                SharedPreferences p = application.getPreferences();
                String username = p.getString("user_username", "");
                String password = p.getString("user_password", "");
                String mobileAppKey = application.getMobileAppKey();
                String loginUrl = application.getWsUrl("login");                
                String urlFormat = "%s?mobile_app_key=%s&username=%s&password=%s&hashstring=%s";
                // The hash covers the key, username and password concatenated in that order, with
                // no separator.
                String hash = CLUtil.md5(mobileAppKey + username + password);
                String url = String.format(
                    urlFormat,
                    loginUrl, mobileAppKey, username, password, hash);
                String cardUrl = application.getWsUrl("membershipcard");
                Log.d("CLWS", "Login Request: " + loginUrl);
                (new LoginTask(mActivity)).execute(url, cardUrl);
            }
            else {
                Intent i = new Intent(application.getApplicationContext(), LoginActivity.class);
                mActivity.startActivity(i);
            }
        }

        @Override
        protected HashMap<String, String> doInBackground(String... uri) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder;
            Document dom;

            try {
                // Sleep for the splash screen
                Thread.sleep(700);                
                
                URL url = new URL(uri[0]);
                HttpURLConnection connection = (HttpURLConnection)url.openConnection();
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Accept", "application/xml");
                InputStream xml = connection.getInputStream();
                builder = factory.newDocumentBuilder();
                builder.setEntityResolver(NO_EXTERNAL_ENTITIES);
                dom = builder.parse(xml);
                
                return parseDom(dom);
            } catch (Exception e) {
                return null;
            }
        }
    }    
    


    /**
     * A value holder filled in LoginTask.doInBackground and handed to onPostExecute.
     */
    private static class LoginResult {
        public String status;
        public int memberId;
        public String name;
        public String cardNumber;
        public String expDate;
        public int unreadNotifications;
    };

    /**
     * Builds the User from the stored preference values. From the server result it takes only
     * unreadNotifications. application.login then stores the user and commits the preferences with
     * logged_in true before CLMainActivity is started.
     */
    public void login(LoginResult result) {
        CLApplication application = (CLApplication)getApplication();
        SharedPreferences p = application.getPreferences();
        User u = new User();
        u.id = p.getInt("user_id", 0);
        u.name = p.getString("user_name", "");        
        u.username = p.getString("user_username", "");
        u.password = p.getString("user_password", "");
        u.cardNumber = p.getString("user_cardNumber", "");
        u.expDate = p.getString("user_expDate", "");
        u.unreadNotifications = result.unreadNotifications;
        
        application.login(u);

        Intent i = new Intent(application.getApplicationContext(), CLMainActivity.class);
        startActivity(i);        
    }

    /**
     * Takes the login URL as uri[0] and the membership card image URL as uri[1]. A null result
     * sends the user to LoginActivity; any non-null result goes to SplashActivity.login.
     */
    static class LoginTask extends AsyncTask<String, String, LoginResult> {

        private SplashActivity mActivity;
        private CLApplication mApplication;

        public LoginTask(SplashActivity acitivity) {
            mActivity = acitivity;
            mApplication = (CLApplication)mActivity.getApplication();
        }

        @Override
        protected void onPostExecute(LoginResult result) {
            cancel(true);            
            // Null comes only from an exception in doInBackground. A status other than "yes" still
            // produces a non-null result.
            if (result == null) {
                Intent i = new Intent(mApplication.getApplicationContext(), LoginActivity.class);
                mActivity.startActivity(i);
            }
            else {
                mActivity.login(result);
            }
        }

        @Override
        protected LoginResult doInBackground(String... uri) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder;
            Document dom;
            LoginResult result = new LoginResult();

            try {
                URL url = new URL(uri[0]);
                HttpURLConnection connection = (HttpURLConnection)url.openConnection();
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Accept", "application/xml");
                InputStream xml = connection.getInputStream();
                builder = factory.newDocumentBuilder();
                builder.setEntityResolver(NO_EXTERNAL_ENTITIES);
                dom = builder.parse(xml);
                
                Element root = dom.getDocumentElement();
                // Fields are read from fixed child positions 3, 7, 11, 15, 19 and 23 of the root's
                // first child. A response with a different layout shifts them. A position past the
                // end returns null, and parseInt rejects non-numeric text, so either case ends in
                // the catch.
                NodeList items = root.getFirstChild().getChildNodes();
                result.status = items.item(3).getTextContent();
                result.memberId = Integer.parseInt(items.item(7).getTextContent());
                result.name = items.item(11).getTextContent();
                result.cardNumber = items.item(15).getTextContent();
                result.expDate = items.item(19).getTextContent();
                result.unreadNotifications = Integer.parseInt(items.item(23).getTextContent());                                

                connection.disconnect();
                
                // The card image is fetched only when the status is "yes" (case-insensitive).
                // BitmapFactory.decodeStream returns null for undecodable data, and that null is
                // stored as is.
                if (result.status.equalsIgnoreCase("yes")) {
                    // Fetch the card image
                    URL cardUrl = new URL(uri[1]);
                    URLConnection conn = cardUrl.openConnection();
                    conn.connect();
                    BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
                    Bitmap bm = BitmapFactory.decodeStream(bis);
                    bis.close();
 
                    // Save bitmap in application
                    mApplication.setCardBitmap(bm);                    
                }
                                
                return result;
            } catch (Exception e) {
                return null;
            }            
        }
    }
}
