/*
 * Mediates full-screen ads across many ad network wrappers and manages a single AdMob banner for
 * one host Activity. A remote JSON mediation file, cached in SharedPreferences, supplies the
 * network order (optionally per SIM country), the networks allowed in each named slot, a disabled
 * list and per-network config from which advertisers are built by reflection; advertisers can also
 * be registered from code through the initialize methods, on a timer. showAd walks the preferred
 * order for a slot until one advertiser shows, then refuses further requests until adComplete
 * arrives and for a second after it. The host must forward its lifecycle, back-press, permission
 * and instance-state calls so they reach every advertiser and the banner, and events are logged to
 * Flurry along the way.
 */
package com.dravilix.version1Ads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import com.dravilix.version1Ads.advertisers.AdvertiserAdmob;
import com.dravilix.version1Ads.advertisers.AdvertiserAerserv;
import com.dravilix.version1Ads.advertisers.AdvertiserAmazon;
import com.dravilix.version1Ads.advertisers.AdvertiserApplovin;
import com.dravilix.version1Ads.advertisers.AdvertiserChartboost;
import com.dravilix.version1Ads.advertisers.AdvertiserFacebook;
import com.dravilix.version1Ads.advertisers.AdvertiserInmobi;
import com.dravilix.version1Ads.advertisers.AdvertiserIronsource;
import com.dravilix.version1Ads.advertisers.AdvertiserLeadbolt;
import com.dravilix.version1Ads.advertisers.AdvertiserMobfox;
import com.dravilix.version1Ads.advertisers.AdvertiserMobvista;
import com.dravilix.version1Ads.advertisers.AdvertiserMopub;
import com.dravilix.version1Ads.advertisers.AdvertiserSmaatoDisplay;
import com.dravilix.version1Ads.advertisers.AdvertiserSmaatoVideo;
import com.dravilix.version1Ads.advertisers.AdvertiserTremor;
import com.dravilix.version1Ads.advertisers.AdvertiserUnity;
import com.dravilix.version1Ads.advertisers.AdvertiserGarleNoDisplay;
import com.dravilix.version1Ads.advertisers.AdvertiserGarleNoVideo;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements AdListener, and showAd and isAdAvailable pass this instance itself to the
 * advertisers; its adComplete clears the running gate and its adClickedOut sets the click-out
 * gate.
 */
public class Version1Ads implements AdListener
{
    /**
     * Host callback, called from adComplete only after the running flag and the completion time
     * have been updated, so showAd can be called again from inside it once the one-second cooldown
     * has passed.
     */
    public interface Listener
    {
        public void adComplete();
    }

    /**
     * Values accepted by showBannerAd's bannerAdPosition; any other value leaves the layout
     * gravity unchanged and the start offset at zero.
     */
    private static final int BANNER_AD_LOCATION_TOP = 0;
    private static final int BANNER_AD_LOCATION_BOTTOM = 1;
    private static final int BANNER_AD_LOCATION_LEFT = 2;
    private static final int BANNER_AD_LOCATION_RIGHT = 3;

    /**
     * Values for getBannerAdBounds; only the constant type is checked for, and any other value
     * reports the view's position inside its layout.
     */
    private static final int BANNER_AD_BOUNDS_TYPE_CONSTANT = 0;
    private static final int BANNER_AD_BOUNDS_TYPE_ANIMATED = 1;
    private static final int BANNER_AD_BOUNDS_TYPE_CLIPPED_TO_SCREEN = 2;

    private Activity _Activity;
    private String _TestAdvertiser;
    private String _URL;
    private Listener _Listener;
    /**
     * Set by adClickedOut and cleared in onResume, so showAd refuses ads while the user is away
     * from the activity after a click.
     */
    private boolean _ClickedOut = false;
    /**
     * Loaded from preferences in the constructor, but a saved instance-state bundle, restored
     * afterwards, overrides it.
     */
    private boolean _AdsDisabled;
    /**
     * Guards loadMediationData so that only one download runs at a time; it is reset on the UI
     * thread when the download finishes, whether or not it succeeded.
     */
    private boolean _MediationDataIsLoading;
    private SharedPreferences _Preferences;
    private AdView _Banner = null;
    private boolean _BannerShowing = false;
    private int _BannerLocation;
    /**
     * Cached on-screen Y of a bottom banner; 0 means not yet measured, so getBannerAdBounds
     * samples it lazily.
     */
    private int _BannerY = 0;

    /**
     * Static, so enabling debugging affects every instance and all static log calls.
     */
    private static boolean _DebuggingEnabled;
    private static boolean _LiveTestingEnabled = false;

    /**
     * Network names in priority order; showAd and isAdAvailable use this order, not the order of a
     * slot's list.
     */
    private ArrayList<String> _PreferredOrder = new ArrayList<>();
    private ArrayList<String> _DisabledNetworks = new ArrayList<>();
    /**
     * Slot name to the network names allowed to serve it; a slot missing here never shows an ad.
     */
    private Map<String, ArrayList<String>> _AdSlots = new HashMap<>();
    /**
     * Live advertisers keyed by network name, filled both from mediation config and from the
     * initialize methods; the first one created under a name is kept.
     */
    private Map<String, Advertiser> _Advertisers = new HashMap<>();
    /**
     * Reflection-backed factories used only for the "config" section of the mediation data.
     */
    private Map<String, DynamicAdvertiserFactory> _DynamicAdvertisers = new HashMap<>();

    private boolean _AdRunning;
    /**
     * Static, so the one-second cooldown in showAd applies across every instance in the process.
     */
    private static long _LastAdCompleteTime = 0;
    private static final long AD_SHOW_TIMEOUT_MS = 1000;
    /**
     * Returned to advertisers through getRequestCode.
     */
    private static final int REQUEST_CODE = 429;
    /**
     * Delay in milliseconds before the next registerAdvertiser task runs; it grows by the
     * increment after each registration, and both start at 0.
     */
    private int _InitializationDelay;
    private int _InitializationDelayIncrement;


    /**
     * Order matters: preferences are read before onRestoreInstanceState so a saved bundle wins,
     * and the dynamic factories are registered before setMediationUrl can apply any config.
     */
    public Version1Ads(Activity activity, Bundle savedInstanceState)
    {
        _Activity = activity;

        _MediationDataIsLoading = false;

        _Preferences = _Activity.getSharedPreferences("version1Ads", Context.MODE_PRIVATE);
        _AdsDisabled = _Preferences.getBoolean("disabled", false);
        _InitializationDelay = 0;
        _InitializationDelayIncrement = 0;

        registerDynamicAdvertisers();
        onRestoreInstanceState(savedInstanceState);
    }

    /**
     * An empty string is treated like null, so it clears test mode instead of selecting a network
     * named "".
     */
    public void setTestAdvertiser(String testAdvertiser)
    {
        // While set, showAd skips every gate past the cooldown and the slot logic, and
        // createAdvertiser builds only this network.
        if (testAdvertiser != null && !testAdvertiser.isEmpty())
        {
            _TestAdvertiser = testAdvertiser;
        }
        else
        {
            _TestAdvertiser = null;
        }
    }

    /**
     * Persists the flag with apply(), which writes asynchronously, and updates the in-memory value
     * right away so later calls see it at once.
     */
    public void setAdsPermanentlyDisabled(boolean adsDisabled)
    {
        SharedPreferences.Editor editor = _Preferences.edit();
        editor.putBoolean("disabled", adsDisabled);
        editor.apply();

        _AdsDisabled = adsDisabled;
    }

    public boolean getAdsPermanentlyDisabled()
    {
        return _AdsDisabled;
    }

    public void setListener(Listener listener)
    {
        _Listener = listener;
    }

    /**
     * The file name is built as url + "/" + name + ".txt"; for url "X" and name "main" it is
     * "X/main.txt".
     */
    public void setMediationUrl(String url, String name)
    {
        _URL = url + "/" + name + ".txt";

        // Try and apply the most recent mediation data
        String json = retrieveCachedMediationData();
        if (json != null)
        {
            applyMediation(json);
        }

        // Starts a background download whose result, if it parses, replaces the cached data
        // applied just above.
        loadMediationData();
    }

    /**
     * Returns true only if an advertiser reported that it is showing. The gates run in order:
     * disabled, clicked out, already running, cooldown, test mode. For the cooldown, if the last
     * ad completed at time 10000 ms and this call comes at 10400 ms, the gap of 400 is under 1000,
     * so the slot is skipped.
     */
    public boolean showAd(String slotName)
    {
        boolean displayed = false;
        if(!_AdsDisabled)
        {
            if (_ClickedOut)
            {
                log("Currently handling a click out.");
            }
            else if (_AdRunning)
            {
                log("An ad is already running. Skipping ad slot.");
            }
            else if ((System.currentTimeMillis() - _LastAdCompleteTime) < AD_SHOW_TIMEOUT_MS)
            {
                log("Ad request has occurred too soon after " + (System.currentTimeMillis() - _LastAdCompleteTime) + "ms. Skipping ad slot.");
            }
            else if (_TestAdvertiser != null)
            {
                // A test advertiser that was never created makes the call return false without
                // touching _AdRunning; the slot and the disabled list are ignored in this path.
                if (_Advertisers.containsKey(_TestAdvertiser))
                {
                    Advertiser advertiser = _Advertisers.get(_TestAdvertiser);
                    // A successful show leaves _AdRunning true until adComplete is called.
                    displayed = _AdRunning = advertiser.show(this);
                }
            }
            else
            {
                _AdRunning = true; // Blocks other requests while the networks are tried

                try
                {
                    // The per-slot event is logged before the slot is looked up, so it also counts
                    // slots with no configuration.
                    logAnalyticsEvent("v1_show_ad_slot_" + slotName);
                    if (_AdSlots.containsKey(slotName))
                    {
                        logAnalyticsEvent("v1_show_ad");
                        ArrayList<String> advertisers = _AdSlots.get(slotName);

                        // Priority comes from _PreferredOrder; with order [a, b, c] and slot list
                        // [c, a], a is tried first, then c, and b is skipped.
                        for (String advertiserName : _PreferredOrder)
                        {
                            if (advertisers.contains(advertiserName))
                            {
                                // Networks named in the mediation data but never created, or
                                // listed as disabled, are passed over silently.
                                if (_Advertisers.containsKey(advertiserName) && !_DisabledNetworks.contains(advertiserName))
                                {
                                    log("Attempting to show ad slot: " + slotName + " on network: " + advertiserName);
                                    logAnalyticsEvent("v1_try_show_ad_" + advertiserName);

                                    Advertiser advertiser = _Advertisers.get(advertiserName);
                                    // The first advertiser that shows ends the loop; a false
                                    // result moves on to the next network.
                                    if (advertiser.show(this))
                                    {
                                        log("Showing ad slot: " + slotName + " on network: " + advertiserName);
                                        logAnalyticsEvent("v1_show_ad_success_" + advertiserName);
                                        logAnalyticsEvent("v1_show_ad_success");
                                        displayed = true;
                                        break;
                                    }
                                    else
                                    {
                                        log("No ads available to show at ad slot: " + slotName + " on network: " + advertiserName);
                                        logAnalyticsEvent("v1_show_ad_failed_" + advertiserName);
                                    }
                                }
                            }
                        }
                    }
                }
                catch (Exception ex)
                {
                    // An exception stops trying further networks and falls through to the
                    // not-displayed handling below, so _AdRunning is not left set.
                    log(ex);
                }

                if (!displayed)
                {
                    logAnalyticsEvent("v1_show_ad_failed");
                    // Releases the gate taken above; on success it stays set until adComplete.
                    _AdRunning = false;
                }
            }
        }
        else
        {
            displayed = false;
        }
        return displayed;
    }

    /**
     * Uses the same priority walk as showAd but does not check the disabled, running, clicked-out
     * or cooldown gates, so a true result does not guarantee that showAd will succeed.
     */
    public boolean isAdAvailable(String slotName)
    {
        boolean available = false;

        if (_AdSlots.containsKey(slotName))
        {
            ArrayList<String> advertisers = _AdSlots.get(slotName);
            for (String advertiserName : _PreferredOrder)
            {
                if (advertisers.contains(advertiserName))
                {
                    Advertiser advertiser = _Advertisers.get(advertiserName);
                    // Uses get with a null check instead of containsKey, since slot lists may name
                    // networks that were never created.
                    if (advertiser != null && !_DisabledNetworks.contains(advertiserName) && advertiser.isAvailable(this))
                    {
                        available = true;
                        break;
                    }
                }
            }
        }

        return available;
    }

    public boolean isAdRunning()
    {
        return _AdRunning;
    }

    /**
     * Output appears only after enableDebugging; otherwise every log call does nothing.
     */
    public static void log(String message)
    {
        if (_DebuggingEnabled)
        {
            android.util.Log.i("version1Ads", message);
        }
    }

    public static void log(Exception ex)
    {
        if (_DebuggingEnabled)
        {
            // String.valueOf turns a null message into the text "null" before it is passed to
            // Log.e.
            android.util.Log.e("version1Ads", String.valueOf(ex.getLocalizedMessage()));
        }
    }

    public static boolean isDebuggingEnabled()
    {
        return _DebuggingEnabled;
    }

    public static boolean isLiveTestingEnabled()
    {
        return _LiveTestingEnabled;
    }

    /**
     * Only in this mode does the mediation data's "test" field select a test advertiser.
     */
    @Deprecated
    public static void enableLiveTesting()
    {
        log("*****************");
        log("*****************");
        log("!!! WARNING LIVE TESTING ENABLED !!!");
        log("!!! DISABLE BEFORE RELEASING APP !!!");
        log("*****************");
        log("*****************");
        _LiveTestingEnabled = true;
    }

    @Deprecated
    public static void enableDebugging()
    {
        _DebuggingEnabled = true;
    }

    /*
    Internal Methods
     */

    private String retrieveCachedMediationData()
    {
        // Returns null until a download has been applied successfully, which makes setMediationUrl
        // skip the early apply.
        return _Preferences.getString("mediation", null);
    }

    private void cacheMediationData(String jsonData)
    {
        SharedPreferences.Editor editor = _Preferences.edit();
        editor.putString("mediation", jsonData);
        editor.apply();
    }

    /**
     * Yields the SIM country code used to build the "geo-" key, for example "de" gives "geo-de".
     * The default locale's country is used only when reading from the telephony service throws.
     */
    private String getCountryIso()
    {
        String isoCode;

        try
        {
            TelephonyManager telephonyManager = (TelephonyManager) _Activity.getSystemService(Context.TELEPHONY_SERVICE);
            isoCode = telephonyManager.getSimCountryIso();
        }
        catch (Exception e) {
            log(e);
            isoCode = Locale.getDefault().getCountry();
        }

        return isoCode;
    }

    /**
     * getString converts non-string elements such as numbers to their text form, so [1, "a"]
     * becomes ["1", "a"].
     */
    private ArrayList<String> toStringArray(JSONArray array) throws JSONException
    {
        ArrayList<String> converted = new ArrayList<>(array.length());

        for (int i = 0; i < array.length(); i++)
        {
            converted.add(array.getString(i));
        }

        return converted;
    }

    /**
     * Flattens a single JSON object level into strings; a nested object or array value becomes its
     * JSON text.
     */
    private Map<String,String> toStringMap(JSONObject object) throws JSONException
    {
        Iterator<String> strings = object.keys();
        Map<String,String> map = new HashMap<>();
        while (strings.hasNext())
        {
            String key = strings.next();
            map.put(key, object.getString(key));
        }

        return map;
    }

    /**
     * The factory looks up a static createWithConfiguration(Activity, Map) on the class at
     * creation time; a missing method or any exception thrown by it is logged and yields null,
     * which createAdvertisers then ignores.
     */
    private void registerDynamicAdvertiser(String name, final Class<?> c)
    {
        _DynamicAdvertisers.put(name, new DynamicAdvertiserFactory()
        {
            @Override
            public Advertiser create(Activity activity, Map<String, String> data)
            {
                Advertiser result = null;
                try
                {
                    Method m = c.getMethod("createWithConfiguration", Activity.class, Map.class);
                    // The null receiver is required because the method is static.
                    result = (Advertiser) m.invoke(null, activity, data);
                }
                catch (Exception ex)
                {
                    log(ex);
                }
                return result;
            }
        });
    }

    /**
     * These names must match the keys under "config" in the mediation data. Several names share a
     * class, for example four names for AdvertiserAdmob; the factory receives only the activity
     * and the config map, so those entries differ only by their parameters.
     */
    private void registerDynamicAdvertisers()
    {
        registerDynamicAdvertiser("admobDisplay", AdvertiserAdmob.class);
        registerDynamicAdvertiser("admobVideo", AdvertiserAdmob.class);
        registerDynamicAdvertiser("admobDisplayNoFloor", AdvertiserAdmob.class);
        registerDynamicAdvertiser("admobVideoNoFloor", AdvertiserAdmob.class);
        registerDynamicAdvertiser("applovin", AdvertiserApplovin.class);
        registerDynamicAdvertiser("chartboost", AdvertiserChartboost.class);
        registerDynamicAdvertiser("tremor", AdvertiserTremor.class);
        registerDynamicAdvertiser("unityads", AdvertiserUnity.class);
        registerDynamicAdvertiser("amazon", AdvertiserAmazon.class);
        registerDynamicAdvertiser("facebookAds", AdvertiserFacebook.class);
        registerDynamicAdvertiser("mopub", AdvertiserMopub.class);
        registerDynamicAdvertiser("leadbolt", AdvertiserLeadbolt.class);
        registerDynamicAdvertiser("mobvistaDisplay", AdvertiserMobvista.Display.class);
        registerDynamicAdvertiser("mobvistaVideo", AdvertiserMobvista.Video.class);
        registerDynamicAdvertiser("inmobi", AdvertiserInmobi.class);
        registerDynamicAdvertiser("inmobiVideo", AdvertiserInmobi.class);
        registerDynamicAdvertiser("ironsource", AdvertiserIronsource.Display.class);
        registerDynamicAdvertiser("mobfox", AdvertiserMobfox.class);
        registerDynamicAdvertiser("smaatoDisplay", AdvertiserSmaatoDisplay.class);
        registerDynamicAdvertiser("smaatoVideo", AdvertiserSmaatoVideo.class);
    }

    /**
     * Returns null for a name with no registered factory, for a name blocked by test mode, or when
     * creation throws.
     */
    private Advertiser createAdvertiser(String name, Map<String, String> params)
    {
        Advertiser result = null;

        if (_DynamicAdvertisers.containsKey(name))
        {
            // When a test advertiser is set, every other network is skipped, so only that one is
            // built from the config.
            if ((_TestAdvertiser == null) || _TestAdvertiser.equals(name))
            {
                try
                {
                    result = _DynamicAdvertisers.get(name).create(_Activity, params);
                }
                catch (Exception ex)
                {
                    log(ex);
                }
            }
            else
            {
                log("Testing Advertiser: " + _TestAdvertiser + ". Ignoring: " + name);
            }
        }

        return result;
    }

    /**
     * Each entry is created inside its own try, so a bad config for one network does not stop the
     * others.
     */
    private void createAdvertisers(JSONObject settings)
    {
        try
        {
            Iterator<String> advertisers = settings.keys();

            while (advertisers.hasNext())
            {
                String name = advertisers.next();

                // A name that already has an advertiser keeps it; changed config for that name in
                // later mediation data has no effect until the process restarts.
                if (!_Advertisers.containsKey(name))
                {
                    try
                    {
                        JSONObject config = settings.getJSONObject(name);
                        Map<String, String> params = toStringMap(config);
                        Advertiser advertiser = createAdvertiser(name, params);
                        if (advertiser != null)
                        {
                            _Advertisers.put(name, advertiser);
                        }
                    }
                    catch (Exception ex)
                    {
                        log(ex);
                    }
                }
            }
        }
        catch (Exception ex)
        {
            log(ex);
        }
    }

    /**
     * Returns true only when the whole document parses. Parsing uses the "geo-<country>" array if
     * present, else "order" (one of them is required), plus the optional "adslots", "disabled",
     * "config" and "test". Order, slots and disabled list are built in locals and assigned
     * together at the end, so a failure leaves the previous values in place.
     */
    private boolean applyMediation(String jsonData)
    {
        boolean success = false;

        try
        {
            JSONObject obj = new JSONObject(jsonData);
            ArrayList<String> order;
            String geoString = "geo-" + getCountryIso();
            ArrayList<String> disabled = new ArrayList<>();
            HashMap<String, ArrayList<String>> slots = new HashMap<>();

            // A country-specific list replaces the global order entirely rather than merging with
            // it.
            if (obj.has(geoString))
            {
                order = toStringArray(obj.getJSONArray(geoString));
            }
            else
            {
                // Throws if "order" is missing, which aborts the whole apply, including config and
                // test.
                order = toStringArray(obj.getJSONArray("order"));
            }

            if (obj.has("adslots"))
            {
                JSONObject slotsObj = obj.getJSONObject("adslots");
                Iterator<String> names = slotsObj.keys();
                while (names.hasNext())
                {
                    String name = names.next();
                    ArrayList<String> values = toStringArray(slotsObj.getJSONArray(name));
                    slots.put(name, values);
                }
            }

            if (obj.has("disabled"))
            {
                disabled = toStringArray(obj.getJSONArray("disabled"));
            }

            // Advertisers are created before the new order is committed and are not undone if a
            // later step throws.
            if (obj.has("config"))
            {
                JSONObject config = obj.getJSONObject("config");
                createAdvertisers(config);
            }

            // Test Advertiser setting will only be applied if live testing is enabled.
            if (isLiveTestingEnabled() && obj.has("test"))
            {
                // Because the key is read with getString, a "test" value of "" clears test mode
                // through setTestAdvertiser.
                setTestAdvertiser(obj.getString("test"));
            }

            // These three fields change only after every step above has succeeded.
            _PreferredOrder = order;
            _AdSlots = slots;
            _DisabledNetworks = disabled;
            success = true;
        }
        catch (Exception e)
        {
            log(e);
        }

        return success;
    }

    /**
     * Only data that parses is cached, so a broken download never replaces the last good cached
     * copy.
     */
    private void applyMediationAndCache(String data)
    {
        boolean success = applyMediation(data);
        if(success)
        {
            cacheMediationData(data);
        }
    }

    /**
     * Called from setMediationUrl and from every onStart; a call made while a download is running
     * is ignored, not queued.
     */
    private void loadMediationData()
    {
        if (_MediationDataIsLoading)
        {
            log("Mediation data is already loading.");
        }
        else
        {
            _MediationDataIsLoading = true;

            // doInBackground runs off the UI thread; onPostExecute runs on the UI thread, so
            // applying the mediation data and clearing the loading flag happen on the same thread
            // as showAd.
            class Downloader extends AsyncTask<String, Integer, String>
            {
                @Override
                protected String doInBackground(String... args)
                {
                    String data = null;

                    try
                    {
                        URL finalUrl = new URL(_URL);

                        URLConnection connection = finalUrl.openConnection();
                        int fileLength = connection.getContentLength();
                        // Content length is -1 when the server does not send it
                        int bufferSize = fileLength > 0 ? fileLength : 2048;
                        // The buffer size is only a starting capacity: with a content length of
                        // 5000 the buffers start at 5000 bytes, and with -1 they start at 2048.
                        InputStream input = new BufferedInputStream(finalUrl.openStream(), bufferSize);

                        ByteArrayOutputStream output = new ByteArrayOutputStream(bufferSize);
                        byte[] buffer = new byte[2048];
                        int count;
                        while ((count = input.read(buffer)) != -1)
                        {
                            output.write(buffer, 0, count);
                        }
                        output.flush();
                        output.close();
                        input.close();

                        // Decodes the bytes with the platform's default charset.
                        data = output.toString();
                    }
                    catch (Exception ex)
                    {
                        // Any failure, including a null or malformed _URL, leaves data null, so
                        // onPostExecute applies nothing.
                        log(ex);
                    }

                    return data;
                }

                @Override
                protected void onPostExecute(String s)
                {
                    if (s != null)
                    {
                        applyMediationAndCache(s);
                    }
                    // Cleared on every path so the next onStart can try again.
                    _MediationDataIsLoading = false;
                }
            }

            new Downloader().execute();
        }
    }

    private interface AdvertiserFactory
    {
        public Advertiser create();
    }

    private interface DynamicAdvertiserFactory
    {
        public Advertiser create(Activity activity, Map<String,String> params);
    }

    /**
     * Does nothing once ads are disabled. Otherwise a one-shot TimerTask runs on a timer thread,
     * checks the disabled list as it stands at that time, then creates the advertiser on the UI
     * thread, where it is keyed into _Advertisers.
     */
    private void registerAdvertiser(String name, final AdvertiserFactory factory)
    {
        if (!_AdsDisabled)
        {
            class registerBlock extends TimerTask
            {
                @Override
                public void run()
                {
                    if (!_DisabledNetworks.contains(name))
                    {
                        _Activity.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Checked on the UI thread so an advertiser already built from
                                // mediation config, or by an earlier registration, is kept rather
                                // than replaced.
                                if (!_Advertisers.containsKey(name))
                                {
                                    _Advertisers.put(name, factory.create());
                                }
                            }
                        });
                    }
                }
            }
            Timer timer = new Timer();
            // Each call creates its own Timer; the task runs after _InitializationDelay + 1 ms, so
            // with both fields at their constructor value of 0 every registration runs about 1 ms
            // later. With an increment d, the nth registration would run at (n-1)*d + 1 ms.
            timer.schedule(new registerBlock(), _InitializationDelay + 1);
            _InitializationDelay += _InitializationDelayIncrement;
        }
    }

    /*
    interface implementations
     */

    @Override
    public void adComplete()
    {
        // Clears the gate before notifying the host, and the timestamp starts the one-second
        // cooldown checked in showAd.
        _AdRunning = false;
        _LastAdCompleteTime = System.currentTimeMillis();
        if (_Listener != null)
        {
            _Listener.adComplete();
        }
    }

    @Override
    public void adClickedOut()
    {
        // Stays set until onResume, so showAd refuses ads until the activity is back in the
        // foreground.
        _ClickedOut = true;
    }

    @Override
    public Activity getActivty()
    {
        return _Activity;
    }

    @Override
    public int getRequestCode()
    {
        // The same code is handed to every advertiser; the host's permission results are forwarded
        // to all of them in onRequestPermissionsResult.
        return REQUEST_CODE;
    }

    /**
     * Also refreshes the mediation data on each start, reusing the URL from setMediationUrl.
     */
    public void onStart()
    {
        for (Advertiser v : _Advertisers.values())
        {
            v.onStart(_Activity);
        }
        loadMediationData();
    }

    public void onStop()
    {
        for (Advertiser v : _Advertisers.values())
        {
            v.onStop(_Activity);
        }
    }

    public void onResume()
    {
        for (Advertiser v : _Advertisers.values())
        {
            v.onResume(_Activity);
        }
        if (_Banner != null)
        {
            _Banner.resume();
        }
        // Returning to the activity ends click-out handling and allows ads again.
        _ClickedOut = false;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results)
    {
        for (Advertiser v : _Advertisers.values())
        {
            v.onRequestPermissionsResult(requestCode, permissions, results);
        }
    }

    /**
     * Stored as a nested bundle under "version1Ads" so its keys cannot clash with the host's own
     * state.
     */
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        Bundle instanceState = new Bundle();
        instanceState.putBoolean("adsDisabled", _AdsDisabled);
        instanceState.putBoolean("bannerShowing", _BannerShowing);
        instanceState.putBoolean("clickedOut", _ClickedOut);
        instanceState.putInt("bannerLocation", _BannerLocation);
        instanceState.putInt("bannerY", _BannerY);
        savedInstanceState.putBundle("version1Ads", instanceState);
    }

    /**
     * Called from the constructor with the activity's bundle. A saved ads-disabled value overrides
     * the value read from preferences, and a restored showing flag refers to a banner view that no
     * longer exists, which showBannerAd handles by checking for a missing parent.
     */
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        if (savedInstanceState != null)
        {
            Bundle instanceState = savedInstanceState.getBundle("version1Ads");
            if (instanceState != null)
            {
                _AdsDisabled = instanceState.getBoolean("adsDisabled");
                _BannerShowing = instanceState.getBoolean("bannerShowing");
                _ClickedOut = instanceState.getBoolean("clickedOut");
                _BannerLocation = instanceState.getInt("bannerLocation");
                _BannerY = instanceState.getInt("bannerY");
            }
        }
    }

    public void onPause()
    {
        for (Advertiser v : _Advertisers.values())
        {
            v.onPause(_Activity);
        }
        if (_Banner != null)
        {
            _Banner.pause();
        }
    }

    public void onDestroy()
    {
        for (Advertiser v : _Advertisers.values())
        {
            v.onDestroy(_Activity);
        }
    }

    /**
     * Every advertiser is asked, with no early exit, and true is returned if any of them handled
     * the press.
     */
    public boolean onBackPressed()
    {
        boolean handled = false;
        for (Advertiser v : _Advertisers.values())
        {
            if (v.onBackPressed())
            {
                handled = true;
            }
        }
        return handled;
    }

    /*
     *  AdMob Banner
     */

    public void initializeAdMobBanners(final String adUnitId)
    {
        // Builds and loads the banner on the UI thread but does not attach it; showBannerAd puts
        // it into a layout. Calling this again replaces _Banner with a new view.
        if(!_AdsDisabled)
        {
            _Activity.runOnUiThread(
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            _Banner = new AdView(_Activity);
                            _Banner.setAdSize(AdSize.SMART_BANNER);
                            _Banner.setAdUnitId(adUnitId);
                            AdRequest adRequest = new AdRequest.Builder()
                                    .build();
                            _Banner.loadAd(adRequest);
                        }
                    }
            );
        }
    }

    public void showBannerAd(final int bannerAdPosition, final boolean isAnimated)
    {
        // A call is ignored when the banner is already showing at the same location. Moving it to
        // a new location, or a banner not yet in a layout as after recreation, re-runs the
        // slide-in.
        if(_Banner != null && (!_BannerShowing || bannerAdPosition != _BannerLocation || _Banner.getParent() == null))
        {
            // These flags are set on the calling thread before the UI work runs, so a hideBannerAd
            // queued right after sees the banner as showing.
            _BannerShowing = true;
            _BannerLocation = bannerAdPosition;
            _Activity.runOnUiThread(
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            LinearLayout adLayout = (LinearLayout) _Banner.getParent();

                            int startingX = 0;
                            int startingY = 0;
                            float bannerRotation = 0.0f;

                            // On first show the banner is wrapped in a full-screen LinearLayout
                            // added on top of the activity content; later shows reuse that wrapper
                            // and only change its gravity and animation.
                            if (adLayout == null)
                            {
                                adLayout = new LinearLayout(_Activity);
                                adLayout.addView(_Banner);
                                // Resetting to 0 makes getBannerAdBounds measure again for the new
                                // layout.
                                _BannerY = 0;

                                _Activity.addContentView(
                                        adLayout,
                                        new LinearLayout.LayoutParams(
                                                LinearLayout.LayoutParams.MATCH_PARENT,
                                                LinearLayout.LayoutParams.MATCH_PARENT));
                            }

                            if (bannerAdPosition == BANNER_AD_LOCATION_TOP)
                            {
                                adLayout.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);

                                // Starts one banner height off screen; for a 150 px tall banner at
                                // the top the layout slides from y = -150 to 0, and at the bottom
                                // from +150 to 0.
                                startingY = -_Banner.getHeight();
                            }
                            else if (bannerAdPosition == BANNER_AD_LOCATION_BOTTOM)
                            {
                                adLayout.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

                                startingY = _Banner.getHeight();
                            }
                            else if (bannerAdPosition == BANNER_AD_LOCATION_LEFT)
                            {
                                adLayout.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);

                                startingX = -_Banner.getHeight();
                                bannerRotation = 90.0f;
                            }
                            else if (bannerAdPosition == BANNER_AD_LOCATION_RIGHT)
                            {
                                adLayout.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

                                startingX = _Banner.getHeight();
                                bannerRotation = -90.0f;
                            }

                            _Banner.setBackgroundColor(Color.BLACK);
                            _Banner.setBackgroundColor(Color.TRANSPARENT);
                            _Banner.setVisibility(View.VISIBLE);
                            _Banner.setRotation(bannerRotation);

                            if(bannerAdPosition == BANNER_AD_LOCATION_LEFT || bannerAdPosition == BANNER_AD_LOCATION_RIGHT)
                            {
                                _Banner.setVisibility(View.INVISIBLE);
                            }

                            // A duration of 0 applies the final position at once, so the same
                            // animation path serves both the animated and the instant case.
                            final int animationSpeed = isAnimated ? 500 : 0;

                            Animation animation = new TranslateAnimation(startingX, 0, startingY, 0);
                            animation.setDuration(animationSpeed);

                            if(adLayout == null)
                            {
                                logAnalyticsEvent("Banner Layout Null Show", new String[] {}, new String[] {});
                            }
                            else if(animation == null)
                            {
                                logAnalyticsEvent("Banner Animation Null Show", new String[] {}, new String[]{});
                            }
                            else
                            {
                                adLayout.startAnimation(animation);
                            }
                        }
                    }
            );
        }
    }

    /**
     * Only the flag is changed on the calling thread; the slide-out then runs on the UI thread
     * toward the edge the banner was shown at.
     */
    public void hideBannerAd(final boolean isAnimated)
    {
        if(_Banner != null && _BannerShowing)
        {
            _BannerShowing = false;
            _Activity.runOnUiThread(
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            LinearLayout adLayout = (LinearLayout) _Banner.getParent();

                            int stoppingX = 0;
                            int stoppingY = 0;

                            if (_BannerLocation == BANNER_AD_LOCATION_TOP)
                            {
                                stoppingY = -_Banner.getHeight();
                            }
                            else if (_BannerLocation == BANNER_AD_LOCATION_BOTTOM)
                            {
                                stoppingY = _Banner.getHeight();
                            }
                            else if (_BannerLocation == BANNER_AD_LOCATION_LEFT)
                            {
                                // Left and right banners slide out by the banner's width rather
                                // than its height.
                                stoppingX = -_Banner.getWidth();
                            }
                            else if (_BannerLocation == BANNER_AD_LOCATION_RIGHT)
                            {
                                stoppingX = _Banner.getWidth();
                            }

                            final int animationSpeed = isAnimated ? 500 : 0;

                            Animation animation = new TranslateAnimation(0, stoppingX, 0, stoppingY);
                            animation.setDuration(animationSpeed);
                            // Keeps the layout at its off-screen position after the animation,
                            // since a TranslateAnimation does not move the view by itself.
                            animation.setFillAfter(true);
                            animation.setAnimationListener(
                                    new Animation.AnimationListener()
                                    {
                                        @Override
                                        public void onAnimationStart(Animation animation)
                                        {
                                        }

                                        @Override
                                        public void onAnimationEnd(Animation animation)
                                        {
                                            // Checked again at the end because showBannerAd may
                                            // have run during the animation; in that case the
                                            // banner is left visible.
                                            if (!_BannerShowing)
                                            {
                                                _Banner.setVisibility(View.INVISIBLE);
                                            }
                                        }

                                        @Override
                                        public void onAnimationRepeat(Animation animation)
                                        {
                                        }
                                    });

                            if(adLayout == null)
                            {
                                logAnalyticsEvent("Banner Layout Null Hide", new String[] {}, new String[] {});
                            }
                            else if(animation == null)
                            {
                                logAnalyticsEvent("Banner Animation Null Hide", new String[] {}, new String[] {});
                            }
                            else
                            {
                                adLayout.startAnimation(animation);
                            }
                        }
                    }
            );
        }
    }

    public boolean isBannerAdShowing()
    {
        return _BannerShowing;
    }

    /**
     * Returns {x, y, width, height}, all zero if no banner was created. With the constant type,
     * only a bottom banner reports a nonzero y, taken from its on-screen position; any other type
     * reports the view's position inside its layout, rounded.
     */
    public int[] getBannerAdBounds(int boundsType)
    {
        int x = 0;
        int y = 0;
        int width = 0;
        int height = 0;

        if(_Banner != null)
        {
            if(boundsType == BANNER_AD_BOUNDS_TYPE_CONSTANT)
            {
                if(_BannerLocation == BANNER_AD_LOCATION_TOP)
                {
                    x = 0;
                    y = 0;
                }
                else if(_BannerLocation == BANNER_AD_LOCATION_BOTTOM)
                {
                    x = 0;

                    // A value of 0 means not yet measured, so the banner's on-screen Y is sampled
                    // once and then reused. It is sampled again once the banner joins a new layout,
                    // so a value restored from before a rotation is not reported.
                    if (_BannerY == 0) {
                        int[] coordinates = new int[2];
                        _Banner.getLocationOnScreen(coordinates);
                        // Stores the screen Y, for example 1770 for a banner whose top edge is
                        // 1770 px from the top of the screen, and reuses it on later calls.
                        _BannerY = coordinates[1];
                    }

                    y = _BannerY;
                }
                else if (_BannerLocation == BANNER_AD_LOCATION_LEFT)
                {
                    x = 0;
                    y = 0;
                }
                else if (_BannerLocation == BANNER_AD_LOCATION_RIGHT)
                {
                    x = 0;
                    y = 0;
                }
            }
            else
            {
                // Any non-constant type uses the view's current X and Y within its parent.
                x = Math.round(_Banner.getX());
                y = Math.round(_Banner.getY());
            }

            // Side banners are rotated, so width and height swap
            if (_BannerLocation == BANNER_AD_LOCATION_LEFT || _BannerLocation == BANNER_AD_LOCATION_RIGHT)
            {
                // A 320x50 banner shown at a side is reported as width 50 and height 320.
                width = _Banner.getHeight();
                height = _Banner.getWidth();
            }
            else
            {
                width = _Banner.getWidth();
                height = _Banner.getHeight();
            }
        }

        return new int[] {x, y, width, height};
    }

    /*
     *  Tremor
     */

    public void initializeTremor(final String appId)
    {
        // Registers under "tremor", the same name the dynamic factory uses, so whichever of this
        // or a mediation config entry creates it first is kept.
        registerAdvertiser("tremor", new AdvertiserFactory()
        {
            @Override
            public Advertiser create()
            {
                return new AdvertiserTremor(_Activity, appId);
            }
        });
    }

    /*
     *  App Sponsor
     */

    public void initializeAppSponsor(final String zoneId)
    {
    }

    /*
     *  Chartboost
     */

    public void initializeChartboost(final String appId, final String appSignature)
    {
        // The name given to registerAdvertiser must match the network name in the mediation order
        // and slot lists, or showAd never picks this advertiser.
        registerAdvertiser("chartboost", new AdvertiserFactory()
        {
            @Override
            public Advertiser create()
            {
                return new AdvertiserChartboost(_Activity, appId, appSignature);
            }
        });
    }

    /*
     *  Applovin
     */

    public void initializeApplovin()
    {
        registerAdvertiser("applovin", new AdvertiserFactory()
        {
            @Override
            public Advertiser create()
            {
                return new AdvertiserApplovin(_Activity);
            }
        });
    }

    /*
     *  Amazon
     */

    public void initializeAmazon(final String appKey)
    {
        registerAdvertiser("amazon", new AdvertiserFactory()
        {
            @Override
            public Advertiser create()
            {
                return new AdvertiserAmazon(_Activity, appKey);
            }
        });
    }

    /*
     *  Aerserv
     */

    public void initializeAerserv(final String placement)
    {
        // "aerservVideo" has no dynamic factory, so this call is the only way that advertiser is
        // created.
        registerAdvertiser("aerservVideo", new AdvertiserFactory()
        {
            @Override
            public Advertiser create()
            {
                return new AdvertiserAerserv(_Activity, placement);
            }
        });
    }

    /*
     *  AdMob Video
     */

    public void initializeAdmobVideo(final String adUnitId)
    {
        registerAdvertiser("admobVideo", new AdvertiserFactory()
        {
            @Override
            public Advertiser create()
            {
                return new AdvertiserAdmob(_Activity, adUnitId);
            }
        });
    }

    /*
     *  Mopub
     */

    public void initializeMopub(final String adUnitId)
    {
        registerAdvertiser("mopub", new AdvertiserFactory()
        {
            @Override
            public Advertiser create()
            {
                return new AdvertiserMopub(_Activity, adUnitId);
            }
        });
    }

    /*
     *  AdMob Display
     */

    public void initializeAdmobDisplay(final String adUnitId)
    {
        registerAdvertiser("admobDisplay", new AdvertiserFactory()
        {
            @Override
            public Advertiser create()
            {
                return new AdvertiserAdmob(_Activity, adUnitId);
            }
        });
    }

    /*
     * Unity Ads
     */

    public void initializeUnityAds(final String gameId)
    {
        registerAdvertiser("unityads", new AdvertiserFactory()
        {
            @Override
            public Advertiser create()
            {
                return new AdvertiserUnity(_Activity, gameId);
            }
        });
    }


    /*
     *  Facebook Ads
     */

    public void initializeFacebookAds(final String placementId)
    {
        registerAdvertiser("facebookAds", new AdvertiserFactory()
        {
            @Override
            public Advertiser create()
            {
                return new AdvertiserFacebook(_Activity, placementId);
            }
        });
    }

    /*
     * GarleNo Display
     */

    public void initializeGarleNoDisplay(final String appToken)
    {
        // The display and video variants use separate names, so each can be ordered, slotted and
        // disabled on its own.
        registerAdvertiser("garlenoDisplay", new AdvertiserFactory()
        {
            @Override
            public Advertiser create()
            {
                return new AdvertiserGarleNoDisplay(_Activity, appToken);
            }
        });
    }

    /*
     * GarleNo Video
     */

    public void initializeGarleNoVideo(final String appToken)
    {
        registerAdvertiser("garlenoVideo", new AdvertiserFactory()
        {
            @Override
            public Advertiser create()
            {
                return new AdvertiserGarleNoVideo(_Activity, appToken);
            }
        });
    }

    /*
     * Leadbolt
     */

    public void initializeLeadbolt(final String apiKey)
    {
        registerAdvertiser("leadbolt", new AdvertiserFactory()
        {
            @Override
            public Advertiser create()
            {
                return new AdvertiserLeadbolt(_Activity, apiKey);
            }
        });
    }

    /*
     * MobVista Display
     */

    public void initializeMobvistaDisplay(final String apiKey, final String appId, final String adUnitId)
    {
        registerAdvertiser("mobvistaDisplay", new AdvertiserFactory()
        {
            @Override
            public Advertiser create()
            {
                return new AdvertiserMobvista.Display(_Activity, apiKey, appId, adUnitId);
            }
        });
    }

    /*
     * MobVista Video
     */

    public void initializeMobvistaVideo(final String apiKey, final String appId, final String adUnitId)
    {
        registerAdvertiser("mobvistaVideo", new AdvertiserFactory()
        {
            @Override
            public Advertiser create()
            {
                return new AdvertiserMobvista.Video(_Activity, apiKey, appId, adUnitId);
            }
        });
    }

    /*
    InMobi Display
    */

    public void initializeInmobiDisplay(final String apiKey, final String accountId, final long placementId)
    {
        registerAdvertiser("inmobi", new AdvertiserFactory()
        {
            @Override
            public Advertiser create()
            {
                return new AdvertiserInmobi(_Activity, accountId, placementId);
            }
        });
    }

    /*
    InMobi Video
    */

    public void initializeInmobiVideo(final String apiKey, final String accountId, final long placementId)
    {
        registerAdvertiser("inmobiVideo", new AdvertiserFactory()
        {
            @Override
            public Advertiser create()
            {
                return new AdvertiserInmobi(_Activity, accountId, placementId);
            }
        });
    }

    /*
    Ironsource Display
    */

    public void initializeIronsource(final String apiKey, final String accountId, final long placementId)
    {
        registerAdvertiser("ironsource", new AdvertiserFactory()
        {
            @Override
            public Advertiser create()
            {
                return new AdvertiserIronsource.Display(_Activity, accountId);
            }
        });
    }

    /*
    Mobfox Display
    */

    public void initializeMobfox(final String apiKey, final String inventoryHash)
    {
        registerAdvertiser("mobfox", new AdvertiserFactory()
        {
            @Override
            public Advertiser create()
            {
                return new AdvertiserMobfox(_Activity, inventoryHash);
            }
        });
    }


    /*
     *  Analytics
     */

    public void initializeFlurry(String flurryKey)
    {
        // Builds the Flurry agent with its own logging off; the logAnalyticsEvent calls below go
        // through FlurryAgent's static methods.
        FlurryAgent.Builder flurryBuilder = new FlurryAgent.Builder().withLogEnabled(false);
        flurryBuilder.build(_Activity, flurryKey);
    }

    /**
     * Every showAd attempt calls this, so Flurry receives slot, try, success and failure events
     * for each request.
     */
    public void logAnalyticsEvent(String eventName)
    {
        FlurryAgent.logEvent(eventName);
    }

    public void logAnalyticsEvent(String eventName, String[] paramsArray, String[] valuesArray)
    {
        // Parameters are attached only when both arrays have the same nonzero length; with two
        // names and one value the event is logged without parameters.
        if (paramsArray.length == 0 || paramsArray.length != valuesArray.length)
        {
            FlurryAgent.logEvent(eventName);
        }
        else
        {
            Map<String, String> params = new HashMap<String, String>();

            for (int i = 0; i < paramsArray.length; i++)
            {
                // A repeated parameter name keeps the value that appears later in the arrays.
                params.put(paramsArray[i], valuesArray[i]);
            }

            FlurryAgent.logEvent(eventName, params);
        }
    }

}
