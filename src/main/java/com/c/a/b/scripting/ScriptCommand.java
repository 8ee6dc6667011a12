package com.c.a.b.scripting;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import com.pelmevex.cache.Log2;

/**
 * A object wrapping of the commands sent from a JS environment to Java reflection.
 */
public class ScriptCommand {
    
	private CommandKind 	kind       = CommandKind.Create;
	private String      	namespace  = "";
	private String      	type       = "";
	private int         	index      = 0;
	private String      	id         = "";
	private String      	name       = "";
	private HashMap<String, Object> arguments  = new HashMap<String, Object>();
	
	/**
	 * Parse the JSON-encoded command string.
	 * @param command the JSON string with command data
	 */
	public void parse(final String command) {
		
		try {
			
		    JSONObject json = new JSONObject(command);
		    if(json.has("kind")) {
		    	kind = CommandKind.valueOf(json.getString("kind"));
		    }
		    if(json.has("namespace")) {
		    	namespace = json.getString("namespace");
		    }
		    if(json.has("type")) {
		    	type = json.getString("type");
		    }
		    if(json.has("index")) {
		    	index = json.getInt("index");
		    }
		    if(json.has("id")) {
		    	id = json.getString("id");
		    }
		    if(json.has("name")) {
		    	name = json.getString("name");
		    }
		    JSONArray args = json.getJSONArray("arguments");
			for (int i = 0; i < args.length(); i++) {
				JSONObject arg = args.getJSONObject(i);
				if(arg.has("name")) {
				    String key = arg.getString("name");
				    Object value = arg.get("value");
					arguments.put(key, value);
				}
			}
		    
		} catch(Exception ex) {
			Log2.e("Scripting", ex.toString());
		}

	}
	
	/**
	 * Returns the command kind.
	 * @return command kind
	 */
	public CommandKind getKind() {
		return kind;
	}

	/**
	 * Returns the command namespace.
	 * @return the namespace
	 */
	public String getNamespace() {
		return namespace;
	}

	/**
	 * Returns the command type.
	 * @return the type
	 */
	public String getType() {
		return type;
	}

	/**
	 * Returns the index of the JS callback corresponding to the command.
	 * @return index of the JS callback
	 */
	public int getIndex() {
		return index;
	}

	/**
	 * Returns the command id (i.e. the target of the command).
	 * @return the command id
	 */
	public String getId() {
		return id;
	}

	/**
	 * Sets the internal command id (i.e. the created object id).
	 * @param id command id
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Returns the command name (i.e. the entity name).
	 * @return the entity name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns the command arguments.
	 * @return arguments
	 */
	public HashMap<String, Object> getArguments() {
		return arguments;
	}	

}
