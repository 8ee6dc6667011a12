/*
 * Keeps an ad manifest current by posting device data to a server from its own looper thread and
 * rescheduling itself. start spawns a low-priority daemon thread that loads the persisted
 * manifest, passes its ad source to adSource and posts the first fetch task. After a success each
 * task posts the next after the manifest's TTL; after a network or server failure it waits in
 * growing 20-second steps. A new manifest is serialized to a ".new" file, renamed to ".current"
 * and swapped in memory, then tracker events fire and unlisted asset files are deleted. reset
 * stops the thread and clears the singleton.
 */
package com.pelmevex.cache;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.sdk.core.engine.AdSettings;
import com.sdk.core.engine.network.IpInfo;
import com.sdk.core.engine.manifest.CachedAsset;
import com.sdk.core.engine.manifest.Creative;
import com.sdk.core.engine.manifest.Manifest;
import com.sdk.core.engine.manifest.PostData;
import com.adsdk.core.engine.services.api.AdManager;
import com.adsdk.core.engine.services.api.AdSource;
import com.evtelin.TrackerManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.json.JSONObject;

public class ManifestManager implements AdManager{

    /**
     * Starts as an empty Manifest, so fetchManifest can read its app id before anything has been
     * loaded. The fetch thread replaces it, and getCreativeAssets and getManifest read it from
     * callers' threads.
     */
    private Manifest manifest = new Manifest();
    private AdSource adSource;
    /**
     * Created on the looper thread inside start; null until that thread runs.
     */
    private Handler handler;
    private Thread thread;
    private File basePath;
    private final Context context;
    private String serverUri;
    /**
     * started lets only one looper thread exist per start cycle. initialized makes initDevice and
     * device-initialized fire once until reset.
     */
    final AtomicBoolean started = new AtomicBoolean(false);
    final AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * Set by fetchManifest when a 404 or 5xx response should be retried soon, and read by the
     * fetch task to choose the short retry.
     */
    private boolean serverUnavailable = false;
    /**
     * Linear backoff for no network or an unexpected error: failure n waits n*20 s. Failures 1 to
     * 999 reschedule; at 1000 polling stops.
     */
    private int failedAttempts = 0;
    /**
     * Retries for an unavailable server, capped by maxRetries: the waits are 20, 40, 60, 80 and
     * 100 s, and then the current manifest is kept.
     */
    private int fetchRetries = 0;
    private static String sessionHeader = "MBX-Session";
    /**
     * The ETag from the last response is stored as the manifest's app id and sent back under this
     * header.
     */
    private static String ifNoneMatchHeader = "If-None-Match";
    private static String etagHeader = "ETag";
    private final int maxRetries = 5;
    static boolean enabled = false;
    private final PostData postData;
    private static ManifestManager instance;

    @Override
    public void setServerUri(String uri){
        this.serverUri = uri;
        Log2.info("server uri set to: " + uri);
    }
    
    /**
     * The context is used only when the instance is first created. The constructor is public, so a
     * directly built manager is separate from this singleton.
     */
    public static synchronized AdManager getOrCreateInstance(Context context){
    	
    	if(null == instance) {
    		instance = new ManifestManager(context);
    	}
    	
    	return instance;
    }

    /**
     * Returns null before getOrCreateInstance has run and after reset.
     */
    public static synchronized AdManager getInstance(){
    	return instance;
    }
    
    public ManifestManager(Context context) {
    	
        postData = new PostData(context);
        this.context = context;
        failedAttempts = 0;
    }

    /**
     * Writes to ".new" in the app-private "pelmevex" dir; commitManifest then renames it, so a
     * failed write leaves ".current" as it was.
     */
    private void saveManifest(Manifest man) throws FileNotFoundException, IOException{
        File dir = context.getDir("pelmevex",0);
        File manifestOut = new File(dir, "pelmevex.manifest.new");
        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(manifestOut));
        out.writeObject(man);
        out.close();
    }

    private boolean hasStoredManifest(){
        File dir = context.getDir("pelmevex", 0);
        File m = new File(dir,"pelmevex.manifest.current");
        return m.exists();
    }

    /**
     * Returns null when ".current" is absent. A read failure deletes the file and rethrows, so the
     * next start begins without it.
     */
    private Manifest loadStoredManifest() throws Throwable{
        File dir = context.getDir("pelmevex", 0);
        File manifestIn = new File(dir, "pelmevex.manifest.current");
        Manifest m = null;
        ObjectInputStream in = null;
        try{
            if (manifestIn.exists()){
                in = new ObjectInputStream(new FileInputStream(manifestIn));
                m = (Manifest)in.readObject();
            }
        }
        catch (Throwable t){
            //a manifest that cannot be read may be corrupt so kill it
            manifestIn.delete();
            throw t;
        }
        finally{
            if (in != null){
                try{in.close();}catch (Throwable t){}
            }
        }
        return m;
    }

    /**
     * Deletes each direct child of basePath whose name is neither a manifest file nor an asset of
     * the current manifest. A non-empty subdirectory is not removed, because File.delete fails on
     * it.
     */
    private void removeStaleAssets(){
        if (basePath != null && basePath.exists()){
            Log2.info("reconciling assets in base path: " + basePath);
            File child = null;
            String fileName = null;
            File [] children = basePath.listFiles();
            if (children != null && children.length > 0){
                for(int i=0;i<children.length;i++){
                    child = children[i];
                    fileName = getFileName(child);
                    if (fileName != null){
                        if (!"pelmevex.manifest.current".equals(fileName) && !"pelmevex.manifest.new".equals(fileName) && !manifest.hasAsset(fileName)){
                            child.delete();
                        }
                    }
                }
            }
        }
    }

    private String getFileName(File file){
        return file.getName();
    }

    /**
     * A failed rename is only logged, so ".current" keeps older content while memory holds the new
     * manifest.
     */
    private void commitManifest(){
        File dir = context.getDir("pelmevex", 0);
        File manifestOut = new File(dir, "pelmevex.manifest.new");
        File manifestCurrent = new File(dir,"pelmevex.manifest.current");
        boolean renamed = manifestOut.renameTo(manifestCurrent);
        if (!renamed){
            Log2.info("problem encountered attempting to rename new manifest to current");
        }
    }

    /**
     * Every run schedules its successor by building a new task, so at most one chain exists per
     * looper thread.
     */
    private Runnable createFetchTask(){
        return new Runnable(){
            @Override
            public void run(){
                Manifest tempManifest = null;
                if (!hasNetwork()){
                    failedAttempts ++;
                    // Example: a third failure in a row waits 3*20 = 60 s.
                    Log2.info("internet unavailable. will retry in " + failedAttempts * 20.0F + " seconds");
                    if (failedAttempts < 1000){
                        handler.postDelayed(createFetchTask(),failedAttempts * 20 * 1000);
                    }else{
                        if(!initialized.get()){
                            AdSettings.eventBus.post(100, "Manifest Not Found. Please ensure BASE_URL & APP ID are correct.");
                        }
                    }
                }else{
                    long now = System.currentTimeMillis();
                    // Negated now, then the current time is added after the fetch, which gives the
                    // elapsed milliseconds.
                    now  = -now;
                    try{
                        // A URI equal to the text "null" is treated as unset: failure and
                        // engine-started are posted, and the return leaves polling stopped.
                        if (serverUri.compareTo("null") == 0){
                            AdSettings.eventBus.post(100, "Manifest Not Found. Please ensure BASE_URL & APP ID are correct.");
                            AdSettings.eventBus.post("engine-started", new Bundle());
                            if (!initialized.getAndSet(true)){
                                AdSettings.initDevice();
                                AdSettings.eventBus.post("device-initialized", new Bundle());
                            }
                            return;
                        }else{
                            tempManifest = fetchManifest();
                            now += System.currentTimeMillis();
                            Log2.info("retrieved new manifest in " + (now/1000f) + "  seconds");
                            if (tempManifest == null){
                                if (serverUnavailable){
                                    if (fetchRetries < maxRetries){
                                        fetchRetries ++;
                                        Log2.info("Request Failed.Please ensure that you have entered correct base url and app id, if correct ignore. the service will make another request. The request will retry in "+ (fetchRetries * 20.0F + " seconds"));
                                        handler.postDelayed(createFetchTask(),fetchRetries * 20 * 1000);
                                        return;
                                    }else{
                                        Log2.info("fetch new manifest returned null... keeping current version...");
                                    }
                                }else{
                                    Log2.info("fetch new manifest returned null... keeping current version...");
                                }
                            }else if (tempManifest.getAdSource() == null){
                                Log2.info("invalid manifest received... ad_source null");
                                AdSettings.eventBus.post(100, "Manifest Not Found. Please ensure BASE_URL & APP ID are correct.");
                                AdSettings.eventBus.post("engine-started", new Bundle());
                                if (!initialized.getAndSet(true)){
                                    AdSettings.initDevice();
                                    AdSettings.eventBus.post("device-initialized", new Bundle());
                                }
                                failedAttempts = 0;
                                fetchRetries = 0;
                                handler.postDelayed(createFetchTask(),tempManifest.getTtl() * 1000L);
                                return;
                            }else{
                                adSource.setSource(tempManifest.getAdSource());
                                // A reference comparison: fetchManifest returns the same object
                                // for 304, or for a 404 or 5xx arriving within 30 minutes of the
                                // last save, so nothing is rewritten and the trackers get "304".
                                if (tempManifest != manifest){
                                    saveManifest(tempManifest);
                                    commitManifest();
                                    Log2.info("successfully committed creative manifest file");
                                    manifest = tempManifest;
                                    
                                    TrackerManager.getDefaultInstance().dispatchEvent("OnInit","",null);
                                    TrackerManager.getDefaultInstance().dispatchEvent("OnManifestLoaded","ext",null);
                                    TrackerManager.getDefaultInstance().dispatchEvent("OnTargeting","",null);
                                    
                                    removeStaleAssets();
                                }else{
                                    
                                    TrackerManager.getDefaultInstance().dispatchEvent("OnInit","",null);
                                    TrackerManager.getDefaultInstance().dispatchEvent("OnManifestLoaded","304",null);
                                    TrackerManager.getDefaultInstance().dispatchEvent("OnTargeting","",null);
                                    
                                    
                                }
                                // Only the first success of a cycle posts engine-started and
                                // device-initialized; later successes post neither.
                                if (!initialized.getAndSet(true)){
                                    AdSettings.initDevice();
                                    AdSettings.eventBus.post("engine-started", new Bundle());
                                    AdSettings.eventBus.post("device-initialized", new Bundle());
                                }
                            }
                        }
                        failedAttempts = 0;
                        fetchRetries = 0;
                        // The TTL is in seconds and is multiplied by 1000L so the product is a
                        // long; a TTL of 3600 waits 3,600,000 ms.
                        handler.postDelayed(createFetchTask(),manifest.getTtl() * 1000L);
                    } catch(IllegalStateException i){
                        Log2.error("Malformed url",i);
                        AdSettings.eventBus.post(100, "Manifest Not Found. Please ensure BASE_URL & APP ID are correct.");
                        AdSettings.eventBus.post("engine-started", new Bundle());
                        if (!initialized.getAndSet(true)){
                            AdSettings.initDevice();
                            AdSettings.eventBus.post("device-initialized", new Bundle());
                        }
                    }catch (URISyntaxException u){
                        Log2.error("URI Syntax",u);
                        AdSettings.eventBus.post(100, "Manifest Not Found. Please ensure BASE_URL & APP ID are correct.");
                        AdSettings.eventBus.post("engine-started", new Bundle());
                        if (!initialized.getAndSet(true)){
                            AdSettings.initDevice();
                            AdSettings.eventBus.post("device-initialized", new Bundle());
                        }
                    }	catch(Throwable t){
                        failedAttempts ++;
                        Log2.error("problem encountered attempting fetch.  we will retry in " + (failedAttempts * 20.0F) + " seconds", t);
                        if (failedAttempts < 1000){
                            handler.postDelayed(createFetchTask(),failedAttempts * 20 * 1000);
                        }else{
                            if(!initialized.get()){
                                AdSettings.initDevice();
                                AdSettings.eventBus.post(100, "Manifest Not Found. Please ensure BASE_URL & APP ID are correct.");
                            }
                        }
                    }finally{
                        // Keeps the last fetch result that has an ad source, including on paths that
                        // returned early; a manifest without one never replaces the current one.
                        manifest = tempManifest == null || tempManifest.getAdSource() == null ? manifest : tempManifest;
                    }

                }
            }
        };
    }

    private boolean isGzipEncoded(HttpResponse response){
        boolean compressed = false;
        Header header = response.getFirstHeader("Content-Encoding");
        if (header != null){
            String val = header.getValue();
            compressed = val.equalsIgnoreCase("gzip");
        }
        return compressed;
    }
    
    /**
     * Like isGzipEncoded, it checks only the first Content-Encoding header for an exact "deflate"
     * in any case.
     */
    private boolean isDeflateEncoded(HttpResponse response){
        boolean compressed = false;
        Header header = response.getFirstHeader("Content-Encoding");
        if (header != null){
            String val = header.getValue();
            compressed = val.equalsIgnoreCase("deflate");
        }
        return compressed;
    }
    
    /**
     * A missing or bad "trackers" array is only logged, so the manifest is still used.
     */
    public void configureTrackers(JSONObject desc){
        try{
            JSONArray trackers = desc.getJSONArray("trackers");
            TrackerManager tmgr = TrackerManager.getInstance();
            tmgr.loadTrackers(trackers);
            TrackerManager.setInstance(tmgr);
        }catch(Exception e){
            Log2.warn("TRACKERS","problem encountered configuring tracker manager",e);
        }
    }

    /**
     * Each call uses its own client with a 2-minute connect and 1-minute read timeout. A 304
     * returns the current manifest. For a 404 or 5xx, a ".current" file saved under 30 minutes
     * (1,800,000 ms) ago also returns the current manifest. If the file is older or absent and
     * fewer than 5 retries have run, the call returns null with serverUnavailable set. After 5
     * retries the error body is parsed like any other status.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public Manifest fetchManifest() throws Throwable{
        Manifest m = null;
        //NOTE: Read timeout for http connection
        BasicHttpParams httpParameters = new BasicHttpParams();

     	// Set the timeout in milliseconds until a connection is established.
     	int timeoutConnection = 2*60*1000;
     	HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);

     	// Set the default socket timeout (SO_TIMEOUT) 
     	// in milliseconds which is the timeout for waiting for data.
     	int timeoutSocket = 1*60*1000;
     	HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

     	DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);

        HttpPost request = new HttpPost();
        request.setHeader("Accept", "application/json; charset=UTF-8");
        request.setHeader("Accept-Encoding", "gzip, deflate");
        request.setHeader("Accept-Language","en-US,en;q=0.8");
        request.setHeader("User-Agent",AdSettings.getUserAgent());
        String etag = manifest.getAppId();
        if (etag != null){
            request.setHeader(ifNoneMatchHeader,etag);
        }
        request.setURI(new URI(serverUri));
        request.setEntity(new StringEntity(buildPostData()));
        
        try {
            HttpResponse response = httpClient.execute(request);

            Header header = response.getLastHeader(etagHeader);
            reportResponse(response);

            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_MODIFIED){
                Log2.info("manifest not modified - returning current...");
                serverUnavailable = false;
                m = manifest;
            }else{
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_FOUND || response.getStatusLine().getStatusCode() >= 500){
                    File dir = context.getDir("pelmevex", 0);
                    File manifestIn = new File(dir, "pelmevex.manifest.current");
                    if (manifestIn.exists()){
                        long currentTime = System.currentTimeMillis();
                        long lastupdate = manifestIn.lastModified();
                        long diff = currentTime - lastupdate;
                        if (diff < 1800000){
                            serverUnavailable = false;
                            return manifest;
                        }else{
                            if (fetchRetries < maxRetries){
                                serverUnavailable = true;
                                return m;
                            }
                        }
                    }else{
                        if (fetchRetries < maxRetries){
                            serverUnavailable = true;
                            return m;
                        }
                    }
                }
                serverUnavailable = false;
                HttpEntity entity = response.getEntity();
                // gzip is checked first, then deflate; any other encoding is read as is.
                InputStream content = isGzipEncoded(response) ? new GZIPInputStream(entity.getContent()) : isDeflateEncoded(response) ? new InflaterInputStream(entity.getContent()): entity.getContent();
                Log2.info("using server manifest");
                BufferedReader reader = new BufferedReader(new InputStreamReader(content));
                StringWriter writer = new StringWriter();
                char buffer[] = new char[4096];
                int sz = reader.read(buffer);
                while (sz >= 0) {
                    writer.write(buffer, 0, sz);
                    sz = reader.read(buffer);
                }
                reader.close();
                String json_text = writer.toString();
                Log2.info("retrieved manifest - " + json_text);
    	        m = new Manifest();
    	        JSONObject desc = new JSONObject(json_text);
    	        m.readJson(desc);
               // The ETag is kept in the new manifest's app id field and sent as If-None-Match on
               // the next fetch.
               if (null != header){
                    m.setAppId(header.getValue());
                }
                configureTrackers(desc);

            }
            return m;
        } finally {
            // the client is this fetch's own: its connection and socket are released here
            httpClient.getConnectionManager().shutdown();
        }
    }

    /**
     * Attaches the current AdSettings settings and sends postData's toString form as the request
     * body.
     */
    private String buildPostData(){
        if (this.manifest != null){
            postData.setSettings(AdSettings.getSettings());
        }
        Log2.info("getPostData - data =" + postData.toString());
        return postData.toString();
    }

    /**
     * Requires start() to have run, because handler is created on the looper thread. Clears
     * pending fetches, ends the looper thread and clears the singleton, so getOrCreateInstance
     * builds a new manager.
     */
    @Override
    public void reset(){
        started.set(false);
        initialized.set(false);
        handler.removeCallbacksAndMessages(null);
        // Quitting the looper ends Looper.loop, so the thread's run method returns.
        handler.getLooper().quit();
        instance = null;
        failedAttempts = 0;
        fetchRetries = 0;
    }

    @Override
    public void start(){
        // compareAndSet lets only the first call per cycle start a thread; reset clears the flag.
        if (started.compareAndSet(false,true)){
            thread = new Thread(new Runnable(){
                @Override
                public void run(){
                    Looper.prepare();
                    handler = new Handler();
                    Manifest m = null;
                    if (hasStoredManifest()){
                        try{
                            m = loadStoredManifest();
                            // Applies the stored ad source before the first fetch, so ads can be
                            // served from the persisted manifest while the network request runs.
                            adSource.setSource(m.getAdSource());
                        }catch(Throwable t){
                            Log2.error("problem encountered loading stored manifest file", t);
                        }
                    }
                    if (m == null){
                        Log2.info("no former manifest to load or could not be read");
                    }else{
                        manifest = m;
                        Log2.info("persisted current manifest file read...");
                    }
                    // The first fetch is posted at once; Looper.loop then runs posted tasks until
                    // reset quits it.
                    handler.post(createFetchTask());
                    Looper.loop();
                }
            });
            thread.setDaemon(true);
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
        }
    }

    /**
     * Every fetched response is handed to IpInfo and stored globally in AdSettings.
     */
    private void reportResponse(HttpResponse response){
        IpInfo ipinfo = new IpInfo();
        ipinfo.setResponse(response);
        AdSettings.setIpInfo(ipinfo);
    }

    @Override
    public void setAppId(String id){
        postData.setAppId(id);
        Log2.info("app id set to: " + id);
    }

    @Override
    public void setBasePath(File basePath){
        this.basePath = basePath;
    }

    @Override
    public void setAdSource(AdSource adSource) {
        this.adSource = adSource;
    }

    /**
     * Long.decode accepts decimal, "0x" or "#" hex and leading-zero octal, so "0x1F" finds
     * creative 31. Returns null for a malformed id or an unknown creative.
     */
    @Override
    public Map<String, CachedAsset> getCreativeAssets(String creativeId) {
        Map<String,CachedAsset> assets = null;
        try{
            Long id = Long.decode(creativeId);
            Creative c = manifest.getCreative(id);
            if (c == null){
                Log2.info("could not find creative with id " + id + " in manifest");
            }else{
                assets = c.mapAssets(manifest);
            }
        }catch(NumberFormatException n){
            Log2.error("invalid id format",n);
        }
        return assets;
    }
    
    /**
     * Uses ConnectivityManager, which needs the ACCESS_NETWORK_STATE permission. It reports
     * connected only when an active network exists and is connected.
     */
    public boolean hasNetwork(){
        ConnectivityManager cmgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cmgr.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    @Override
    public Manifest getManifest(){
       return this.manifest;
    }

}
