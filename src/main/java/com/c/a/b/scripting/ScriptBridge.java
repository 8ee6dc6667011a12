package com.c.a.b.scripting;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import com.pelmevex.cache.Log2;

/**
 * Bridge between the JavaScript and Java environments for abstraction of reflection calls from JS to 
 * Java.
 */
public class ScriptBridge {
	
    private ObjectStore objectStore;
	private TypeRegistry typeRegistry;
	private ResultFormatter formatter;
	private static ScriptBridge instance;
	private WebView webView;
    private final static Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Singleton accessor.
     * @return the ScriptBridge instance
     */
    public synchronized static ScriptBridge getInstance() {
    	if (instance == null) {
    		instance = new ScriptBridge();
    	}
    	return instance;
    }
    
    private ScriptBridge() {
    	objectStore = new ObjectStore();
    	typeRegistry = new TypeRegistry();
    	formatter = new ResultFormatter(typeRegistry);
    }
    
    /**
     * Registers the availability of a class in javascript.
     * @param namespace class namespace
     * @param klass class to register
     */
    public void registerType(String namespace, Type klass) {
    	TypeEntry typeEntry = typeRegistry.getTypes().get(namespace);
    	if (typeEntry == null) {
    		typeEntry = new TypeEntry();
    		typeEntry.setName(namespace);
    		typeRegistry.getTypes().put(namespace, typeEntry);
    	}
    	typeEntry.addType(klass);
    }
    
    /**
     * Returns a string representation of the given boolean.
     * @param value the boolean to format
     * @return the string representation of the boolean
     */
    public String formatBoolean(Boolean value) {
    	return formatter.format(value);
    }

    /**
     * Attaches the script bridge to the given webview.
     * @param webView the target webview
     */
    public void attachWebView(WebView webView) {
        if(webView != null) {
            this.webView = webView;
            WebSettings webSettings = this.webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setAllowFileAccess(true);
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            webSettings.setAppCacheEnabled(false);

            // Access to this bridge from javascript will be given window.mbx_internal.raiseCommand("{JSON encoded command data}");
            JsInterface jsInterface = new JsInterface(this);
            this.webView.addJavascriptInterface(jsInterface, "mbx_internal");
        }
    }
	
    /**
     * Processes commands coming from a javascript environment through the bridge (data will be received 
     * through mbx_internal.raiseCommand() method being called within JS)
     * @param command the command to process
     * @return the result in string format (JSON encoded)
     */
	@SuppressWarnings("unchecked")
	private String processCommand(ScriptCommand command) {
		
		Object target = null;
		String retVal = "";
		
		switch(command.getKind()) {
			case Create: {

				TypeInfo typeInfo = typeRegistry.getTypeInfo(command.getNamespace(), command.getType());
				
				try {
					
					Constructor<?> constructor;
					constructor = ReflectionHelper.classForName(typeInfo.getName()).getConstructor();
					target = constructor.newInstance();
					String id = objectStore.add(target);
					command.setId(id);
					retVal = "{ \"index\" : " + command.getIndex() + ", \"id\" : \"" + id + "\", \"is_valid\" : true }";
					
				} catch (Exception e) {
					
					retVal = "{ \"index\" : " + command.getIndex() + ", \"id\" : \"\", \"is_valid\" : false }";
					Log2.e("Scripting", "Unable to create the type." + e.toString());

				}
				
				break;
			}
			case GetProperty:
			{
				
				TypeInfo typeInfo = typeRegistry.getTypeInfo(command.getNamespace(), command.getType());
				target = objectStore.get(command.getId());
				
				try {
					
					Class<?> klass = ReflectionHelper.classForName(typeInfo.getName());
					Field prop = klass.getField(command.getName());
					Object val = prop.get(target);
					retVal = "{ \"index\" : " + command.getIndex() + ", \"id\" : \"" + command.getId() + "\", \"result\" : " + JSONObject.quote(String.valueOf(val)) + ", \"is_valid\" : true }";
					
				} catch(Exception e) {
					
					retVal = "{ \"index\" : " + command.getIndex() + ", \"id\" : \"\", \"is_valid\" : false }";
					Log2.e("Scripting", "Unable to get property." + e.toString());
					
				}
				
				break;
			}
			case SetProperty:
			{
				
				typeRegistry.getTypeInfo(command.getNamespace(), command.getType());
				target = objectStore.get(command.getId());
				
				List<java.lang.reflect.Type> argClazzList = new ArrayList<java.lang.reflect.Type>();
				List<Object> argValList = new ArrayList<Object>();
				
				if(command.getArguments().size() > 0) {
					
					Iterator<?> iterator = command.getArguments().entrySet().iterator();
				    while (iterator.hasNext()) {
				    	
						@SuppressWarnings("rawtypes")
						Map.Entry pairs = (Map.Entry)iterator.next();
				        String key = (String)pairs.getKey();
				        Object val = pairs.getValue();
			    		argClazzList.add(ReflectionHelper.classForArgument(key));
			    		argValList.add(val);
						
				    }
					
				}

				try {
					
					Field field = target.getClass().getField(command.getName());
					if(argValList.size() > 0) {
						field.set(target, argValList.get(0));
					}
					retVal = "{ \"index\" : " + command.getIndex() + ", \"id\" : \"" + command.getId() + "\", \"result\" : \"" + false + "\", \"is_valid\" : true }";
					
				} catch (Exception e) {

					retVal = "{ \"index\" : \"" + command.getIndex() + "\", \"id\" : \"" + command.getId() + "\", \"result\" : " + false + ", \"is_valid\" : false }";
					Log2.e("Scripting", "Unable to set property." + e.toString());

				}
				
				break;
			}
			case Method:
			{

				typeRegistry.getTypeInfo(command.getNamespace(), command.getType());		
				target = objectStore.get(command.getId());

				List<java.lang.reflect.Type> argClazzList = new ArrayList<java.lang.reflect.Type>();
				List<Object> argValList = new ArrayList<Object>();
				
				if(command.getArguments().size() > 0) {
					
					Map<String, Object> sorted = sortArguments(command.getArguments());
					for (Map.Entry<String, Object> pairs : sorted.entrySet()) {
				        String key = pairs.getKey();
				        Object val = pairs.getValue();
				        Class<?> argClass = ReflectionHelper.classForArgument(key);
				        argClazzList.add(argClass);
				        if(val instanceof Double && argClass != double.class && argClass != Double.class) {
				        	/* Doubles are passed on rounded to the nearest int, unless the parameter takes a double. */
				    		argValList.add((int)Math.round((Double)val));
				        }
				        else {
				    		argValList.add(val);
				        }
				    }
					
				}

				try {
					
					Method method = target.getClass().getMethod(command.getName(), argClazzList.toArray(new Class[argClazzList.size()]));
					
					Object result = null;
					if(method.getReturnType().equals(Void.TYPE)) {						
						method.invoke(target, argValList.toArray(new Object[argValList.size()]));
					}
					else {
						result = method.invoke(target, argValList.toArray(new Object[argValList.size()]));						
					}
					
					if(result != null) {
						
						String resultStr = "";
						
						if(result instanceof java.util.Map<?,?>) {
							JSONObject jobj = new JSONObject((java.util.Map<?,?>) result);
							resultStr = jobj.toString();
							Log2.i("result=" + resultStr + "=" + result);
						}
						else {
							resultStr = result instanceof String ? JSONObject.quote((String) result) : result.toString();
							Log2.i("result=" + resultStr);
						}
						
						retVal = "{ \"index\" : " + command.getIndex() + ", \"id\" : \"" + command.getId() + "\", \"result\" :" + resultStr + ", \"is_valid\" : true }";
						Log2.i("retVal=" + retVal);
					}
					else {
						retVal = "{ \"index\" : " + command.getIndex() + ", \"id\" : \"" + command.getId() + "\", \"result\" : \"" + false + "\", \"is_valid\" : true }";
					}
					
				} catch (Exception e) {

					retVal = "{ \"index\" : \"" + command.getIndex() + "\", \"id\" : \"" + command.getId() + "\", \"result\" : " + false + ", \"is_valid\" : false }";
					Log2.e("Scripting", "Unable to run method " + command.getName() + " with exception : " + e.toString());

				}
				break;
			}
			case Destroy:
			{
				objectStore.remove(command.getId());				
				retVal = "{ \"index\" : " + command.getIndex() + ", \"id\" : \"" + command.getId() + "\", \"is_valid\" : true }";
				break;
			}
		}
		
		return retVal;
	}
	
	/**
	 * Helper method to execute a js script in a WebView
	 * @param view WebView in which to execute the js script
	 * @param jsCode js code script
	 */
	private void evaluateOnUi(final WebView view, final String jsCode) {
		
        mainHandler.post(new Runnable() {
        	@Override
            public void run() {
        		try {
            		view.loadUrl("javascript:" + jsCode);
        		}
        		catch(Exception e) {
        			Log2.e("Scripting", e.toString());
        		}
	        }
	    });	
	}
    
	/**
	 * Generic method to execute a given js script
	 * @param jsCode js code to execute
	 */
	public void executeScript(final String jsCode) {
		
	 	if(webView != null) {
	 		Log2.i("execJS=" + jsCode);	 		
			evaluateOnUi(webView, jsCode);
	 	}
		
	}
	
	/**
	 * Processes an existing command
	 * @param command the command data encoded in JSON format
	 */
	public void handleCommand(final String command) {
		
		ScriptCommand newCommand = new ScriptCommand();
		newCommand.parse(command);
		
		String result = processCommand(newCommand);
		Log2.i("execCommand=" + result);
		
		// Values are passed to the script as quoted string literals.
		switch(newCommand.getKind()) {
			case Create: {
				Log2.i("execjs=" + "pelmevexTypesRanCreate(" + newCommand.getIndex() + ", '" + newCommand.getId() + "')");
				executeScript("pelmevexTypesRanCreate(" + newCommand.getIndex() + ", " + JSONObject.quote(newCommand.getId()) + ")");
				break;
			}
			case GetProperty: {
				Log2.i("execjs=" + "pelmevexTypesRanGetProperty('" + newCommand.getId() + "', '" + result + "')");
				executeScript("pelmevexTypesRanGetProperty(" + JSONObject.quote(newCommand.getId()) + ", " + JSONObject.quote(result) + ")");
				break;
			}
			case SetProperty: {
				Log2.i("execjs=" + "pelmevexTypesRanSetProperty('" + newCommand.getId() + "')");
				executeScript("pelmevexTypesRanSetProperty(" + JSONObject.quote(newCommand.getId()) + ")");
				break;
			}
			case Method: {
				Log2.i("execjs=" + "pelmevexTypesRanMethod('" + newCommand.getId() + "', '" + result + "')");
				executeScript("pelmevexTypesRanMethod(" + JSONObject.quote(newCommand.getId()) + ", " + JSONObject.quote(result) + ")");
				break;
			}
			case Destroy: {
				Log2.i("execjs=" + "pelmevexTypesRanDestroy('" + newCommand.getId() + "')");
				executeScript("pelmevexTypesRanDestroy(" + JSONObject.quote(newCommand.getId()) + ")");
				break;
			}
		}
	}
	
	/**
	 * Sorts the arguments by the index taken from their keys.
	 * 
	 * @param arguments the arguments to sort
	 * @return LinkedHashMap with arguments sorted based on index
	 */
	public Map<String, Object> sortArguments(HashMap<String, Object> arguments) {
		
        List<Map.Entry<String, Object>> entryList = new LinkedList<Map.Entry<String, Object>>(arguments.entrySet());	        
        Collections.sort(entryList, new ArgumentComparator());		
		
        Map<String, Object> sortedMap = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, Object> entry : entryList) {
        	sortedMap.put(entry.getKey(), entry.getValue());
        }
        
        return sortedMap;
		
	}

	/**
	 * Inner javascript interface class to accept commands from the JS environment running in the
	 * attached WebView object
	 */
	private class JsInterface {

		private ScriptBridge bridge;
		
		public JsInterface(ScriptBridge bridge) {			
			this.bridge = bridge;
		}
		
		@JavascriptInterface
	    public String raiseCommand(final String command) {
	    	ScriptCommand scriptCommand = new ScriptCommand();
	    	Log2.i("javaScriptInterface=" + command);	    	
			scriptCommand.parse(command);
			return bridge.processCommand(scriptCommand);
	        }
	}
	
	/**
	 * Utility comparator class to compare arguments and get them into the correct order
	 */
	public class ArgumentComparator implements Comparator<Object> {

		@Override
		public int compare(Object a, Object b) {
			return compareByIndex((Map.Entry<String, Object>) a, (Map.Entry<String, Object>) b);
		}
	
		/**
		 * Compare method which sorts on the index taken from the parameter key
		 * @param a left side
		 * @param b right side
		 */
	    public int compareByIndex(Map.Entry<String, Object> a, Map.Entry<String, Object> b) {
	    	
	    	int aIndex = ReflectionHelper.argumentIndex(a.getKey());
	    	int bIndex = ReflectionHelper.argumentIndex(b.getKey());
	    	return (aIndex < bIndex) ? -1 : (aIndex > bIndex) ? 1 : 0;
	    	
	    }
	}
}
