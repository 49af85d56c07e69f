/*
 * Finds mail server settings for an email address and turns them into an
 * AccountSetupBasics.Provider. resolveProvider tries a cache, a bundled autoconfig XML resource
 * and AccountSetupBasics' own lookup, and only then an online lookup. That online lookup runs in
 * an AsyncTask and reports back through LookupListener. Both XML sources go through parseProvider,
 * which collects each incomingServer and outgoingServer into a String row laid out by configKeys.
 * It sorts the rows with serverOrder and builds the URI and username templates from the first row
 * of each list.
 */
package drabevio.support;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import drabevio.AppSupport;
import drabevio.EmailAddressParser;
import drabevio.providers.CachedProviderLookup;

import com.fsck.k9.activity.setup.AccountSetupBasics;
import com.noadsbillbadgenoasync.meilapp.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class AutoConfigLookup {

    /**
     * Column layout of every server row in parseProvider: index 0 holds the type attribute and
     * indices 1 to 5 hold the text of the child tags with these names, so this order fixes the
     * indices that buildUri, serverOrder and usernameVariable read.
     */
    public static final String []configKeys = new String []{"type","hostname","port","socketType","authentication","username"};
    /**
     * Orders server rows so the preferred one sorts first: IMAP rows come before any other type,
     * and within the same kind a left row with socketType SSL comes first. For example, comparing
     * a pop3 SSL row with an imap STARTTLS row returns 1, so the IMAP row wins even without SSL.
     */
    public static final Comparator<String[]> serverOrder = new Comparator<String[]>() {
        public int compareServers(String[] left, String[] right) {
            boolean leftImap = left[0].equals("imap");
            boolean leftSsl = left[3].equals("SSL");
            boolean rightImap = right[0].equals("imap");
            boolean rightSsl = right[3].equals("SSL");


            int retval = -1;

            // Neither row is IMAP, so SSL decides, and -1 is returned whenever the left row is
            // SSL, whatever the right row is.
            if (!(leftImap || rightImap)){
                if (leftSsl){
                    retval=-1;
                }
                else{
                    if (rightSsl){
                        retval=1;
                    }
                    else{
                        retval=0;
                    }
                }
            }
            else{
                if ((leftImap && rightImap)){
                    if (leftSsl){
                        retval=-1;
                    }
                    else{
                        if (rightSsl){
                            retval=1;
                        }
                        else{
                            retval=0;
                        }
                    }
                }
                else{
                    // Exactly one of the two rows is IMAP, and that row sorts first.
                    if (leftImap){
                        retval=-1;
                    }
                    else{
                        retval = 1;
                    }
                }
            }
            return retval;
        }
        @Override
        public int compare(String[] object, String[] object2) {
            return compareServers(object, object2);
        }

    };

    /**
     * Callback pair used by lookupAsync; both methods run on the UI thread, onLookupStarted before
     * the download and onLookupFinished after it with the parsed provider, which is null when the
     * fetch or the parse fails.
     */
    public interface LookupListener{
        public void onLookupStarted();
        public void onLookupFinished(AccountSetupBasics.Provider provider);
    }


    /**
     * Parses the bundled XML resource and takes only the emailProvider whose id equals domain,
     * ignoring case; it returns null when none matches or the parse throws.
     */
    public static  AccountSetupBasics.Provider findProvider(Activity activity, String domain) {
        return parseProvider(activity,activity.getResources().getXml(R.xml.providers_thund),domain,true);
    }


     /**
      * Sources are tried in order: the cache keyed by the address, the bundled XML,
      * AccountSetupBasics.findProvider, then the online lookup; the first non-null wins. When the
      * online lookup starts, this returns null and the result reaches listener.onLookupFinished
      * later. With isOnLineLookUp false, a miss returns null and the listener is never called.
      */
     static public AccountSetupBasics.Provider resolveProvider(LookupListener listener,Activity activity, String mail, boolean isOnLineLookUp) {
        // The part at index 1 of the split address serves as the domain for every lookup except
        // the cache, which is keyed by the full address.
        String[] emailParts = EmailAddressParser.split(mail);
        String domain = emailParts[1];
        AccountSetupBasics.Provider provider = CachedProviderLookup.lookup(activity, AppSupport.cacheKey(AppSupport.providerKey(activity), mail));
        if (provider != null)return provider;
        provider = findProvider(activity, domain);
        if (provider != null)return provider;
        provider = AccountSetupBasics.findProvider(activity, domain);
        if (provider!= null)return provider;
        if (isOnLineLookUp){
            lookupAsync(listener,activity,domain);
        }
        // Here provider is null in every case, both when the online lookup was started and when it
        // was not.
        return provider;
    }

    /**
     * Reads the attribute with no namespace from the parser's current start tag, giving null when
     * the tag lacks it.
     */
    private static String getAttribute(Activity activity, XmlPullParser xml, String key){
        return xml.getAttributeValue(null, key);
    }

    /**
     * Builds a multi-line text of the provider's id and its four templates; a null provider gives
     * the string "null".
     */
    public static final String describeConfig(AccountSetupBasics.Provider provider){
        if (provider!=null) {
            return " "+"\ndomain: "+provider.id+"\n---incomingUriTemplate---\n"+provider.incomingUriTemplate+
                    "\n---incomingUsernameTemplate---\n"+provider.incomingUsernameTemplate+"\n---outgoingUriTemplate---\n"+
                    provider.outgoingUriTemplate+"\n---outgoingUsernameTemplate---\n"+provider.outgoingUsernameTemplate;
        }
        return "null";
    }

    private static String buildUri(String[] argArray){
        String scheme = normalizeProtocol(argArray[0]);
        String socket = normalizeSocketType(argArray[3]);
        String port = argArray[2]!=null && argArray[2].length()!=0?":"+argArray[2]:"";
        return scheme+(socket!=null?"+"+socket+"+":"")+"://"+argArray[1]+""+port;
    }


    /**
     * Fetches and parses the domain's autoconfig document off the UI thread. The parse runs with
     * matchDomain false, so the first emailProvider in the response is taken whatever its id.
     */
    public static void lookupAsync(final LookupListener listener, final Activity activity, final String domain){
        new AsyncTask<Void, Integer, AccountSetupBasics.Provider>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                listener.onLookupStarted();

            }

            @Override
            protected AccountSetupBasics.Provider doInBackground(Void... params) {
                // If fetchProviderXml returned null, the first xml.next() in parseProvider throws,
                // and its catch turns that into a null result.
                return parseProvider(activity,fetchProviderXml(domain),domain,false);
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);
            }

            @Override
            protected void onPostExecute(AccountSetupBasics.Provider result) {
                super.onPostExecute(result);
                listener.onLookupFinished(result);
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
            }

        }.execute();


    }


    /**
     * Walks the XML once, building rows for the servers of the chosen emailProvider, and returns
     * at that provider's end tag. With matchDomain the provider is selected by id; without it the
     * first provider is used. Reaching the end of the document yields null, and so does any
     * exception, such as get(0) on a provider with no incoming or no outgoing server; exceptions
     * are also logged.
     */
    private static AccountSetupBasics.Provider parseProvider(Activity activity,XmlPullParser xml,String matchDomainCriteria,boolean matchDomain){
        ArrayList<String []> posibleIncoming = new ArrayList<String[]>();
        ArrayList<String []> posibleOutgoing = new ArrayList<String[]>();
        String [] server = null;

        try {
            int eventType = -1;
            AccountSetupBasics.Provider provider = null;
            while ((eventType = xml.next()) != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG && "emailProvider".equals(xml.getName())) {
                    // A skipped emailProvider leaves provider null, so the server tags inside it
                    // fall through every branch below.
                    if (matchDomain && !matchDomainCriteria.equalsIgnoreCase(getAttribute(activity,xml, "id")))continue;
                    provider = new AccountSetupBasics.Provider();
                    provider.id = getAttribute(activity,xml, "id");
                    provider.label = null;
                    provider.domain = provider.id;
                    provider.note = null;
                }
                else if (eventType == XmlPullParser.START_TAG && "incomingServer".equals(xml.getName()) && provider!=null) {
                    // server points at the row of the most recent incomingServer or outgoingServer
                    // tag. The child tags below fill that row, so they must follow their server
                    // tag.
                    server = new String[configKeys.length];
                    server[0] = getAttribute(activity,xml, configKeys[0]);
                    posibleIncoming.add(server);
                }
                else if (eventType == XmlPullParser.START_TAG && configKeys[1].equals(xml.getName()) && provider!=null) {
                    // nextText reads the element's text and leaves the parser on its end tag. A
                    // child tag seen before any server tag of the chosen provider finds server
                    // null, and the resulting exception ends the parse with null.
                    server[1] = xml.nextText();
                }
                else if (eventType == XmlPullParser.START_TAG && configKeys[2].equals(xml.getName()) && provider!=null) {
                    server[2] = xml.nextText();
                }
                else if (eventType == XmlPullParser.START_TAG && configKeys[3].equals(xml.getName()) && provider!=null) {
                    server[3] = xml.nextText();
                }
                else if (eventType == XmlPullParser.START_TAG && configKeys[4].equals(xml.getName()) && provider!=null) {
                    server[4] = xml.nextText();
                }
                else if (eventType == XmlPullParser.START_TAG && configKeys[5].equals(xml.getName()) && provider!=null) {
                    server[5] = xml.nextText();
                }else if (eventType == XmlPullParser.START_TAG && "outgoingServer".equals(xml.getName())  && provider!=null) {
                    server = new String[configKeys.length];
                    server[0] = getAttribute(activity,xml, configKeys[0]);
                    posibleOutgoing.add(server);
                }else if (eventType == XmlPullParser.END_TAG && "emailProvider".equals(xml.getName()) && provider!=null) {
                    //now sort them to get the one who satisfy the conditions, last but no least
                    Collections.sort(posibleIncoming, serverOrder);
                    Collections.sort(posibleOutgoing, serverOrder);

                    // After sorting, index 0 holds the preferred row of each list, for example an
                    // IMAP SSL server ahead of a POP3 one. Its port and socket type go into the
                    // URI, and its username text becomes $email or $user.
                    provider.incomingUriTemplate = new URI(buildUri(posibleIncoming.get(0)));
                    provider.incomingUsernameTemplate = usernameVariable(posibleIncoming.get(0)[5]);
                    provider.outgoingUriTemplate =  new URI(buildUri(posibleOutgoing.get(0)));
                    provider.outgoingUsernameTemplate = usernameVariable(posibleOutgoing.get(0)[5]);
                    return provider;
                }
            }
        } catch (Exception e) {
            Log.e("MailCfg","okAG Error parsing provider"+e.getMessage()+" "+e.getStackTrace()[0].toString());
        }
        return null;

    }



    /**
     * Downloads the autoconfig document for the domain, named by appending the domain to the base
     * address, and returns a namespace-aware parser over its bytes. Any failure is logged and null
     * is returned.
     */
    private static XmlPullParser fetchProviderXml(String domain){
        XmlPullParser parser = null;
        try {

            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);

            parser = factory.newPullParser();
            // The server address is a setting (autoconfig.url) so that tests can point it elsewhere.
            InputStream stream = new URL(System.getProperty("autoconfig.url","https://autoconfig.thunderbird.net/v1.1/")+domain).openStream();
            try {
                // The parse runs after this returns, so the response is read whole here and the
                // connection closed.
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Copies the body in 4096-byte chunks until read returns -1 at the end of the
                // stream.
                for (int read; (read = stream.read(buffer)) != -1; ) body.write(buffer, 0, read);
                // A null encoding lets the parser detect the encoding from the document itself.
                parser.setInput(new ByteArrayInputStream(body.toByteArray()),null);
            } finally {
                stream.close();
            }
        } catch (Exception e) {
            Log.e("MailCfg","okAG "+" Error fetching provider from url "+e.getMessage()+" "+e.getStackTrace()[0].toString()+"  at "+new Exception().getStackTrace()[0].toString());
            parser = null;
        }
        return parser;
    }
    /**
     * Maps socketType to the URI's socket part: null, empty or containing lowercase plain gives
     * null, anything containing STARTTLS gives tls, and other values are lowercased, so SSL
     * becomes ssl.
     */
    private static String normalizeSocketType(String socketType){
        return (socketType!=null && socketType.length()!=0 && !socketType.contains("plain")) ? socketType.contains("STARTTLS") ? "tls" : socketType.toLowerCase() : null;
    }
    /**
     * Lowercases the protocol name; null or empty gives null.
     */
    private static String normalizeProtocol(String prot){
        return prot!=null && prot.length()!=0 ? prot.toLowerCase() : null;
    }

    /**
     * Text containing EMAILADDRESS, such as %EMAILADDRESS%, maps to $email, any other non-empty
     * text maps to $user, and null or empty maps to null.
     */
    private static String usernameVariable(String usernameVar) {
        return  (usernameVar!=null && usernameVar.length()!=0 ? usernameVar.contains("EMAILADDRESS") ? "$email" : "$user":null);
    }
}
