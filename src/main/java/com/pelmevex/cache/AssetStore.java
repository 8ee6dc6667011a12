/*
 * Downloads a batch of files to local paths on a bounded thread pool and reports each outcome back
 * to the batch. fetchAll walks the batch and hands each entry to fetchAsset, which queues a task
 * that keeps an existing file when its size matches the expected size or that size is zero.
 * Otherwise the task GETs the URL through a static HTTP client built on first need, unwraps gzip
 * and streams the body to the path. The task reports 0 for a kept or downloaded file and -1 for a
 * failure. getInstance creates the singleton, and shutdown stops the pool and clears it.
 */
package com.pelmevex.cache;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import com.c.a.ads.FetchBatch;
import com.c.a.ads.NameValueEntry;
import com.sdk.android.core.data.state.ExternalStorage;
import com.adsdk.core.engine.services.api.StorageManager;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.params.ConnRouteParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public class AssetStore implements StorageManager {
    
    /**
     * Singleton set by getInstance and cleared by shutdown, so the next getInstance builds a new
     * store with a new pool.
     */
    private static AssetStore instance;
    private final Context context;
    /**
     * Static, so one client with a thread-safe connection manager is shared by all tasks and
     * survives shutdown; it is never reset.
     */
    private static DefaultHttpClient sharedHttpClient;
    private static final TimeUnit timeUnit = TimeUnit.MILLISECONDS;
    /**
     * With a core size of 0, ThreadPoolExecutor queues tasks first and runs them on one thread
     * until the 200-slot queue is full. Only then does it add threads, up to 8, and after that
     * execute throws RejectedExecutionException. Idle threads end after 1000 ms.
     */
    private final ThreadPoolExecutor executor;
    
    /**
     * The context is used only on the first call; later calls return the existing store and ignore
     * their argument.
     */
    public static synchronized AssetStore getInstance(Context context){
        if(null == instance) {
            instance = new AssetStore(context);
        }
        
        return instance;
    }
    
    private AssetStore(Context context) {
        this.context = context;
	    executor = new ThreadPoolExecutor(0, 8, 1000L, timeUnit, new ArrayBlockingQueue<Runnable>(200));
    }
    
    /**
     * Connect timeout 120 s, read timeout 60 s, at most 1000 pooled connections in total and 100
     * per host. http is registered on port 80 and https on 443 with the browser-compatible
     * hostname verifier. The cookie store lives as long as the client, so cookies carry across
     * downloads.
     */
    private DefaultHttpClient createHttpClient(){
		X509HostnameVerifier hostnameverifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
		
		// Set timeout settings
		final int CONNECTION_TIMOUT_MS = 120*1000; // 2 min
		final int SOCKET_TIMEOUT_MS = 60*1000; // 1 min
		BasicHttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMOUT_MS);
		HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT_MS);
	
		// Set max connections
		final int MAX_TOTAL_CONNECTIONS = 1000;
		final int MAX_ROUTE_CONNECTIONS = 100;
		ConnManagerParams.setMaxTotalConnections(params, MAX_TOTAL_CONNECTIONS);
		ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(MAX_ROUTE_CONNECTIONS));
	
		// Register schemes
		SchemeRegistry registry = new SchemeRegistry();
		SSLSocketFactory factory = SSLSocketFactory.getSocketFactory();
		factory.setHostnameVerifier(hostnameverifier);
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		registry.register(new Scheme("https", factory, 443));
	
		ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(params, registry);
	
		DefaultHttpClient client = new DefaultHttpClient(manager, params);
		
		// set cookie store
		client.setCookieStore(new BasicCookieStore());
		
		// set proxy settings
		HttpHost proxy = new HttpHost(ConnRouteParams.NO_HOST); /* No proxy */
		client.getParams().setParameter(ConnRouteParams.DEFAULT_PROXY, proxy);
		
		return client;	
	}

    /**
     * Reads only the first Content-Encoding header and needs the exact value gzip in any case, so
     * a value such as "gzip, br" is not unwrapped.
     */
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
     * Only the queueing is synchronized; the download runs later on a pool thread, and the method
     * always returns false. A RejectedExecutionException from execute reaches fetchAll. The
     * streams are fields of the task so the catch block can close whichever of them were opened.
     */
    private synchronized boolean fetchAsset(final FetchBatch batch, final NameValueEntry entry) {
        executor.execute(new Runnable() {
            InputStream responseStream;
            InputStream contentStream;
            FileOutputStream outputStream;
            
            @Override
            public void run() {
                long totalBytes = 0;
                String url = entry.name.replaceAll("\\s", "");
                String path = entry.value;
                long expectedSize = entry.timestamp;
                
                Log2.debug("fetching " + url + " to " + path);
                
                File file = new File(path);
                if (file.exists()) {
                    // Expected 5000 with a 5000-byte file keeps the file and reports 0. Expected 0
                    // keeps any existing file. A 4000-byte file falls through and is overwritten.
                    if (file.length() == expectedSize || expectedSize == 0) {
                        // Use cached data if file size matches or size is 0
                        Log2.debug("cached asset validation passed or size defined as zero an file exists... skipping fetch " + path);
                        batch.onFetchComplete(url, path, 0);
                        return;
                    } else {
	                    Log2.debug("file size mismatch manifest size "+expectedSize+" actual size "+file.length()+" "+url+" will be redownloaded");
                        // Re-download missing or data of incorrect size
                    }
                }
                // Checked after the cache test, so a kept file still reports success while
                // external storage is unavailable.
                if (!ExternalStorage.isAvailable()) {
                    batch.onFetchComplete(url, path, -1);
                    return;
                }
                
                // Set up a shared client
                if(sharedHttpClient == null) {
                    sharedHttpClient = createHttpClient();
                }
                
                HttpGet httpGet = new HttpGet(url);
                HttpResponse response;
                try {
                    response = sharedHttpClient.execute(httpGet);
                } catch (ClientProtocolException e) {
                    Log2.severe("Fetch failed for " + url, e);
                    batch.onFetchComplete(url, path, -1);
                    return;
                } catch (IOException e) {
                    Log2.severe("Fetch failed for " + url, e);
                    batch.onFetchComplete(url, path, -1);
                    return;
                }
                
                // Return SC_OK http responses or error
                int statusCode = response.getStatusLine().getStatusCode();
                // Any status other than 200, including 304, counts as a failure.
                if (statusCode != HttpStatus.SC_OK) {
                    Log2.debug(url + " failed to download. HttpResponse: " + statusCode);
                    // the body is read off so that the pooled connection is released
                    EntityUtils.consumeQuietly(response.getEntity());
                    batch.onFetchComplete(url, path, -1);
                } else {
                    try {
                        responseStream = response.getEntity().getContent();
                        contentStream = responseStream;
                        
                        if (isGzipEncoded(response)){
                            contentStream = new GZIPInputStream(responseStream);
                        }
                        
                        File targetFile = new File(path);
                        // FileOutputStream truncates an existing file before the body is written.
                        outputStream = new FileOutputStream(targetFile);
                        byte[] buffer = new byte[16384];
                        int len;
                        while((len = contentStream.read(buffer)) != -1){
                            // Counts decompressed bytes; the total appears only in the log.
                            totalBytes += len;
                            outputStream.write(buffer, 0, len);
                        }
                        outputStream.flush();
                        outputStream.close();
                        contentStream.close();
                        responseStream.close();
                        
                        Log2.debug("StorageManager.fetchDone(" + url + ", " + path + ", " + totalBytes + ")");
                        batch.onFetchComplete(url, path, 0);
                        return;
                    } catch (Exception e) {
                        // The failure is reported before the streams are closed.
                        Log2.severe("Fetch failed for " + url, e);
                        batch.onFetchComplete(url, path, -1);
                        try {
                            if (outputStream != null) {
                                outputStream.flush();
                                outputStream.close();
                            }
                            contentStream.close();
                            responseStream.close();
                        } catch (Exception e2) {
                        }
                    }
                }
            }
        });

        // Logged when the task is queued, before any download has happened.
        Log2.debug("StorageManager.fetch(" + entry.name + ", " + entry.value + ")");
        
        return false;
    }

    @Override
    public synchronized String getBaseDir() {
        // Returns an empty string when external storage or the external cache dir is unavailable.
        // Otherwise it returns the ".hide" subdirectory of the cache dir, which mkdirs creates on
        // every call if needed.
        String baseDir = "";
        if (ExternalStorage.isAvailable() && context.getExternalCacheDir() != null) {
            baseDir = context.getExternalCacheDir().toString() + "/.hide";
            new File(baseDir).mkdirs();
            Log2.debug("StorageManager.baseDir(): " + baseDir);
        }
        return baseDir;
    }
    
    @Override
    public File getBaseDirFile(){
        return new File(getBaseDir());
    }

    /**
     * shutdownNow interrupts running tasks and drops queued ones, so their entries may never be
     * reported.
     */
    @Override
    public void shutdown() {
        Log2.debug("shutting down...");
        
        if (executor != null)
        	executor.shutdownNow();
		
        instance = null;
    }

	/**
	 * Stops queueing once the batch reports failure. Results arrive asynchronously, so only
	 * failures reported by then are seen, and tasks already queued still run. An entry the pool
	 * refuses, when it is full or shut down, is reported as failed.
	 */
	@Override
	public void fetchAll(FetchBatch batch) {
		for(NameValueEntry item : batch) {
			try {
				fetchAsset(batch, item);
			} catch (RejectedExecutionException e) {
				batch.onFetchComplete(item.name, item.value, -1);
			}
			if(batch.hasFailed()) {
				break;
			}
		}
	}

}
