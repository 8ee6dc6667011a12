package com.c.a.b.scripting;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Type meta data: carries the methods and properties of a class and provides utility methods for
 * construction and manipulation of the scripting meta data.
 */
public class TypeInfo extends ReflectedMember {
	
	protected String name;
	protected Type   javaType;
	protected int    index;
	private ConcurrentHashMap<String, MethodEntry>  methods;
	private ConcurrentHashMap<String, FieldEntry> 	fields;
	
	/**
	 * Default constructor.
	 */
	public TypeInfo() {
		namespace = "";
		methods = new ConcurrentHashMap<>();
		fields  = new ConcurrentHashMap<>();
	}

	/**
	 * Set the Java type corresponding to this JS class.
	 * @param klass java type to assign
	 */
	public void setJavaType(Type klass) {
		this.javaType = klass;
	}
	
	/**
	 * Returns the class name.
	 * @return the class name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Set the class name.
	 * @param name the class name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Set the JS index to associate to the class.
	 * @param index the JS index to assign
	 */
	public void setIndex(int index) {
		this.index = index;
	}

	/**
	 * Returns the class JS index.
	 * @return the JS index
	 */
	public int getIndex() {
		return index;
	}

	/**
	 * Returns the class methods meta data.
	 * @return the class methods meta data
	 */
	public ConcurrentHashMap<String, MethodEntry> getMethods() {
		return methods;
	}
	
	/**
	 * Returns the class properties meta data.
	 * @return the class properties meta data
	 */
	public ConcurrentHashMap<String, FieldEntry> getFields() {
		return fields;
	}
	
	/**
	 * Checks whether the given method name is considered 'reserved' by the scripting library (reserved
	 * methods are not added to the class meta data).
	 * @param methodName the method name to check for
	 */
	public Boolean isReservedMethod(String methodName) {
		Boolean retVal = false;		
		String[] reservedNames = new String[] { "notify", "notifyAll", "hashCode", "equals", "wait", "getClass" };		
		for(int i = 0; i < reservedNames.length; i++) {
			if(methodName.equals(reservedNames[i])) {
				retVal = true;
				break;
			}
		}
		return retVal;
	}
	
	/**
	 * Determines whether a given parameter list contains an interface argument.
	 * @param args list of parameters to check
	 * @return whether an interface was found
	 */
	public Boolean hasInterfaceParameter(Type[] args) {
		Boolean retVal = false;
		String typeStr = "";			
		for(int i = 0; i < args.length; i++) {
			typeStr = ReflectionHelper.typeName(args[i], i);
			if(typeStr.indexOf("interface") >= 0) {
				retVal = true;
				break;
			}
		}
		return retVal;
	}
	
	/**
	 * Adds meta data for a given method to the class scripting meta data.
	 * @param methodInfo method to add
	 */
	public void addMethod(Method methodInfo) {
		
		String methodName = methodInfo.getName();
		
		/*Reserved method names are skipped*/
		if(!isReservedMethod(methodName)) {
		
			Type[] genericParameterTypes = methodInfo.getGenericParameterTypes();
			
			/*Methods with interface parameters are skipped*/
			if(!hasInterfaceParameter(genericParameterTypes)) {
			
				MethodEntry methodEntry = this.methods.get(methodName);
				if(methodEntry == null) {
					methodEntry = new MethodEntry();
					methodEntry.setName(methodName);
					methodEntry.setReturnType(methodInfo.getGenericReturnType());
					this.methods.put(methodName, methodEntry);
				}
				for(int i = 0; i < genericParameterTypes.length; i++) {
					String typeStr = ReflectionHelper.typeName(genericParameterTypes[i], i);
					methodEntry.addParameter(typeStr, genericParameterTypes[i], i);
				}
	
			}
		}
	}
	
	/**
	 * Adds meta data for a given field to the class scripting meta data.
	 * @param fieldInfo field to add
	 */
	public void addField(Field fieldInfo) {
		
		String fieldName = fieldInfo.getName();
		FieldEntry fieldEntry = this.fields.get(fieldName);
		if(fieldEntry == null) {
			fieldEntry = new FieldEntry();
			fieldEntry.setName(fieldName);
			fieldEntry.setType(fieldInfo.getGenericType());
			this.fields.put(fieldName, fieldEntry);
		}
	}
}
