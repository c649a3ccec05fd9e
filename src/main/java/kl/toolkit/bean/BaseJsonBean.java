/*
 * Builds objects of BaseJsonBean subclasses from org.json data by reflection.
 * createAnobject(JSONObject, Class) creates the instance with the no-argument constructor, then
 * for each field marked with FieldAttri looks up the JSON key given by nameMap and writes the
 * value according to the field's type, recursing for nested beans and bean arrays. The String
 * overload parses the text first, and getBaseJsonBeans applies createAnobject to each object of a
 * top-level JSON array. A class that is not a BaseJsonBean subtype gives null rather than an
 * exception.
 */
package kl.toolkit.bean;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;

import kl.toolkit.annotation.WaitForImporovement;
import kl.toolkit.util.Tiffany;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseJsonBean implements JsonAutoFill{

	/**
	 * auto fill with {@link FieldAttri} to annotate like attribute name/type
	 * 
	 * @param jsonObject
	 * @param clas
	 * @return
	 * @throws JSONException
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws IllegalArgumentException
	 * @throws InvocationTargetException
	 */
	@WaitForImporovement(description = "some attribute in className may be primitive array type,but just Object can admit")
	public static BaseJsonBean createAnobject(JSONObject jsonObject, Class clas) throws JSONException,
	InstantiationException, IllegalAccessException,
	IllegalArgumentException, InvocationTargetException {
		// Stays null when clas is not BaseJsonBean or a subtype, and that null is what the caller
		// receives.
		BaseJsonBean rlt = null;
		if (isParentof(clas)) {
			// newInstance needs an accessible no-argument constructor; otherwise
			// InstantiationException or IllegalAccessException propagates to the caller.
			rlt = (BaseJsonBean) clas.newInstance();
			// Fields come from Tiffany.getAllFields, and the loop below handles each one on its
			// own.
			Field[] fields = Tiffany.getAllFields(clas);

			Field field;
			for (int i = 0; i != fields.length; i++) {
				field = fields[i];

				// Lets private and protected fields be written by the set calls below.
				field.setAccessible(true);

				if (field.isAnnotationPresent(FieldAttri.class)) {
					// The key comes only from the field name: a field _010_id reads key "id", and
					// a field name reads key "name".
					String attriName = nameMap(field.getName());
					// A missing key leaves the field at whatever value the constructor gave it.
					if (!jsonObject.has(attriName)) {
						continue;
					} else {
						final Class<?> fieldType = field.getType();
						// Class.getName for int.class is "int", so this test matches both the
						// primitive and Integer; the long and double tests below work the same
						// way.
						if ("int".equalsIgnoreCase(fieldType.getName()) || fieldType.equals(Integer.class)) {

							// getInt throws JSONException when the value cannot be read as a
							// number, and that aborts the whole object.
							field.set(rlt, jsonObject.getInt(attriName));
						} else if ("long".equalsIgnoreCase(fieldType.getName()) || fieldType.equals(Long.class)) {
							field.set(rlt, jsonObject.getLong(attriName));
						} else if (fieldType.equals(String.class)) {
							String temp = jsonObject.getString(attriName);
							// A string equal to "null" is skipped, so the field keeps its prior
							// value instead of holding that text.
							if (temp != null && !temp.equals("null")) {
								field.set(rlt, temp);
							}
						} else if ("double".equalsIgnoreCase(fieldType.getName()) || fieldType.equals(Double.class)) {
							field.set(rlt, jsonObject.getDouble(attriName));
						} else {
							FieldAttri annotation = field
									.getAnnotation(FieldAttri.class);
							// Nested bean: a JSON null leaves the field unset; otherwise the value
							// must be an object and is built by recursion.
							if (isParentof(field.getType())) {
								if (!jsonObject.isNull(attriName)) {
									JSONObject temp = jsonObject.getJSONObject(attriName);
									field.set(rlt, createAnobject(temp, field.getType()));
								}
							} else if (field.getType().isArray()) {

								// getJSONArray throws JSONException when the value is not an
								// array, JSON null included.
								JSONArray jsonArray = jsonObject.getJSONArray(attriName);
								Object array = null;
								int count = jsonArray.length();
								// Each listed element type gets an array of jsonArray.length()
								// slots filled by index, and Array.set unboxes into primitive
								// arrays. For example, [1,2,3] into an int[] field gives {1,2,3}.
								if (field.getType().equals(int[].class)) {
									int[] convert = (int[]) Array.newInstance(int.class,jsonArray.length());
									array = convert;
									for (int z = 0; z != count; z++) {
										Array.set(convert, z,jsonArray.getInt(z));
									}
								} else if (field.getType().equals(long[].class)) {
									long[] convert = (long[]) Array.newInstance(long.class,jsonArray.length());
									array = convert;
									for (int z = 0; z != count; z++) {
										Array.set(convert, z,jsonArray.getLong(z));
									}
								} else if (field.getType().equals(double[].class)) {
									double[] convert = (double[]) Array.newInstance(double.class,jsonArray.length());
									array = convert;
									for (int z = 0; z != count; z++) {
										Array.set(convert, z,jsonArray.getDouble(z));
									}
								} else if (field.getType().equals(boolean[].class)) {
									boolean[] convert = (boolean[]) Array.newInstance(boolean.class,jsonArray.length());
									array = convert;
									for (int z = 0; z != count; z++) {
										Array.set(convert, z,jsonArray.getBoolean(z));
									}
								} else if (field.getType().equals(Integer[].class)) {
									Integer[] convert = (Integer[]) Array.newInstance(Integer.class,jsonArray.length());
									array = convert;
									for (int z = 0; z != count; z++) {
										Array.set(convert, z,jsonArray.getInt(z));
									}
								} else if (field.getType().equals(Long[].class)) {
									Object[] convert = (Object[]) Array.newInstance(Long.class,jsonArray.length());
									array = convert;
									for (int z = 0; z != count; z++) {
										Array.set(convert, z,jsonArray.getLong(z));
									}
								} else if (field.getType().equals(Double[].class)) {
									Object[] convert = (Object[]) Array.newInstance(Double.class,jsonArray.length());
									array = convert;
									for (int z = 0; z != count; z++) {
										Array.set(convert, z,jsonArray.getDouble(z));
									}
								} else if (field.getType().equals(String[].class)) {
									Object[] convert = (Object[]) Array.newInstance(String.class, jsonArray.length());
									array = convert;
									for (int z = 0; z != count; z++) {
										Array.set(convert, z,jsonArray.getString(z));
									}
								} else if (isParentof(annotation
										.arrayBase())) {

									// For other element types, FieldAttri.arrayBase must name a
									// BaseJsonBean subtype; each element must be a JSON object and
									// is built by recursion.
									Object[] convert = (Object[]) Array.newInstance(
											annotation.arrayBase(),jsonArray.length());
									array = convert;
									for (int z = 0; z != count; z++) {
										Array.set(convert,z,createAnobject(jsonArray
												.getJSONObject(z),
												annotation.arrayBase()));
									}
								}

								// When no branch matched, array is still null and the field is set
								// to null.
								field.set(rlt, array);
							}
						}
					}
				}
			}
		}
		return rlt;
	}

	/**
	 * as {@link #createAnobject(JSONObject, Class)} but mainly use json with a
	 * top-structure like this :<a>[{aname:Age,atribute:1},{aname:kt,
	 * atribute:0},...]</a>
	 * 
	 * @param str
	 * @return
	 * @throws JSONException
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 * @throws InstantiationException
	 * @throws InvocationTargetException
	 */
	public static BaseJsonBean[] getBaseJsonBeans(String str, Class clas) throws JSONException,
	InstantiationException, IllegalAccessException,
	IllegalArgumentException, InvocationTargetException {
		BaseJsonBean[] rlts = null;
		// Only text whose first and last characters are '[' and ']' is parsed; an empty string, or
		// one with surrounding whitespace, returns null.
		if (str.length() > 0 && str.charAt(0) == '[' && str.charAt(str.length() - 1) == ']') {
			JSONArray jsonArray = new JSONArray(str);
			// One slot per array element; each element must be a JSON object or getJSONObject
			// throws.
			rlts = new BaseJsonBean[jsonArray.length()];
			for (int i = 0; i != rlts.length; i++) {
				rlts[i] = createAnobject(jsonArray.getJSONObject(i), clas);
			}
		}
		return rlts;
	}

	public static boolean isParentof(Class c) {
		// True for BaseJsonBean itself and for any subclass.
		return BaseJsonBean.class.isAssignableFrom(c);
	}

	public static BaseJsonBean createAnobject(String str, Class clas) throws JSONException,
	InstantiationException, IllegalAccessException,
	IllegalArgumentException, InvocationTargetException {
		// Invalid JSON text throws JSONException before any object is created.
		JSONObject obj = new JSONObject(str);
		return createAnobject(obj, clas);
	}

	public static String nameMap(String name) {
		if (name.startsWith("_010_")) {
			// Strips the five-character prefix, so "_010_type" maps to "type"; other names pass
			// through unchanged.
			return name.substring(5);
		}
		return name;
	}

}
