/*
 * Binds XML text to objects of XmlRoot-annotated classes by reflection. buildNode turns a class's
 * root path and its XmlElement and XmlAttribute field paths into a tree of XmlNode objects, cached
 * per class. fromXml creates a pull parser, rejects a document whose first tag is "error", and
 * parseElement walks parser events down that tree through parseNode, writing attributes with
 * setFieldValue and element text or nested objects with readFieldValue. Elements with no matching
 * node are skipped whole. Nested object fields and object arrays recurse through parseElement with
 * the field's class, and parser or I/O errors give null.
 */
package com.bravovio.xml;

import com.bravovio.xml.annotation.XmlAttribute;
import com.bravovio.xml.annotation.XmlElement;
import com.bravovio.xml.annotation.XmlRoot;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class XmlBinder {
	/**
	 * Created by the first createParser call and reused afterwards.
	 */
	private static XmlPullParserFactory parserFactory;
	/**
	 * Maps each bound class to the head of its node tree, so annotations are scanned once per
	 * class; entries are never removed.
	 */
	private static HashMap<Class, XmlNode> classCache = new HashMap<Class, XmlNode>();
	
	/**
	 * The null check is needed because Double.parseDouble(null) throws NullPointerException rather
	 * than NumberFormatException; malformed text such as "abc" also gives defaultVal.
	 */
	protected static double parseDouble(String value, double defaultVal) {
		if(value == null) {
			return defaultVal;
		}
		double val;
		try {
			val = Double.parseDouble(value);
		} catch (NumberFormatException e) {
			return defaultVal;
		}
		return val;
	}

	protected static float parseFloat(String value, float defaultVal) {
		if(value == null) {
			return defaultVal;
		}
		try {
			return Float.parseFloat(value);
		} catch (NumberFormatException e) {
			return defaultVal;
		}
	}
	protected static int parseInt(String value) {
		return parseInt(value, 0);
	}
	
	/**
	 * Integer.parseInt(null) throws NumberFormatException, so null and malformed text both give
	 * defaultVal; for example " 7", with a space, gives the default.
	 */
	protected static int parseInt(String value, int defaultVal) {
		int val;
		try {
			val = Integer.parseInt(value);
		} catch (NumberFormatException e) {
			val = defaultVal;
		}
		return val;
	}

	protected static long parseLong(String value, long defaultVal) {
		long val;
		try {
			val = Long.parseLong(value);
		} catch (NumberFormatException e) {
			val = defaultVal;
		}
		return val;
	}
	
	/**
	 * Returns null for a class without XmlRoot, which makes parseElement return null.
	 */
	private static XmlNode buildNode(Class clazz) {
		if(!clazz.isAnnotationPresent(XmlRoot.class)) {
			return null;
		}
		XmlNode head = classCache.get(clazz);
		if(head != null) {
			return head;
		}
		
		head = new XmlNode(); // root node
		XmlNode tail = head; // tail node of node list
		XmlRoot root = (XmlRoot) clazz.getAnnotation(XmlRoot.class);
		
		// The delimiter goes to String.split as a regular expression, so "." or "|" must be
		// escaped. For example, path "data/item" with "/" builds head→data→item, and every field
		// path is then resolved from the item node; the document root itself matches head whatever
		// its name.
		String path = root.path(), delim = root.delimiter();
		if(!("".equals(path))) {
			String[] names = path.split(delim);
			if(names.length > 0) {
				for(String name : names) {
					XmlNode p = new XmlNode();
					tail.addChild(name, p);
					tail = p;
				}
			}
		}
		// Register annotated element and attribute fields
		Field[] fields = clazz.getDeclaredFields();
		XmlElement element;
		XmlAttribute attribute;
		String name;
		
		for (Field f : fields) {
			if (f.isAnnotationPresent(XmlElement.class)) {
				element = f.getAnnotation(XmlElement.class);
				name = element.path();
				if (!("".equals(name))) {
					addElementPath(tail, delim, name, f);
				} else {// default text field
					// An element annotation with an empty path binds the text of the tail node
					// itself; this throws if tail already has children, and a later element path
					// then throws in addChild.
					tail.setTextField(f);
				}
			} else if (f.isAnnotationPresent(XmlAttribute.class)) {
				attribute = f.getAnnotation(XmlAttribute.class);
				name = attribute.path();
				if(!("".equals(name))) {
					addAttributePath(tail, delim, name, f);
				}
			}
		}
		// Cached only after every field is registered, so if a path throws, nothing is stored and
		// the next call builds again.
		classCache.put(clazz, head);
		return head;
	}
	
	/**
	 * Parse XML String to a bean object
	 * 
	 * @param xml
	 *            xml string
	 * @param clazz
	 *            the class of bean object
	 * @param <T>
	 *            type of the bean object
	 * @return the bean object, or null if the xml could not be parsed
	 */
	public static <T> T fromXml(String xml, Class<T> clazz) {
		// A null xml string gives a null parser here, so the result is null.
		XmlPullParser xmlParser = createParser(xml);
		if(xmlParser == null) {
			return null;
		}
		try {
			if(xmlParser.getEventType() == XmlPullParser.START_DOCUMENT) {
				// A fresh parser starts at START_DOCUMENT, so this moves to the root tag; a
				// document with no element makes nextTag throw, which gives null.
				xmlParser.nextTag();// next to the first tag <error> <xxx> <o>;
				if(xmlParser.getName().equals("error")) {// error xml
					return null;
				}
			}
		} catch (XmlPullParserException e) {
			return null;
		} catch (IOException e) {
			return null;
		}
		
		// The root element is matched by the head node, whatever its name.
		return parseElement(xmlParser, clazz);
	}
	
	private static <T> T parseElement(XmlPullParser parser, Class<T> clazz) {
		// Also used for nested fields; there the parser sits on the nested element's start tag,
		// which then acts as the root for that class.
		XmlNode head = buildNode(clazz);
		if(head == null) {
			return null;
		}
		T obj = newInstanceOf(clazz);
		if(obj == null) {
			return null;
		}
		try {
			parseNode(parser, obj, head);
		} catch (XmlPullParserException e) {
			return null;
		} catch (IOException e) {
			return null;
		}
		return obj;
	}
	
	/**
	 * Adds the node chain for an element path and binds the field to its last node.
	 * 
	 * @throws IllegalArgumentException
	 *             if duplicate field name occurs
	 */
	private static void addElementPath(XmlNode head, String delim, String path,
			Field f) {
		String[] names = path.split(delim);
		if (names.length <= 0) {
			return;
		}
		// Skips trailing empty segments, and the loop below skips empty inner ones; for example
		// "a//b" split on "/" gives ["a","","b"] and binds the same as "a/b".
		int lastIndex = names.length - 1;
		for (; lastIndex >= 0; --lastIndex) {
			if (names[lastIndex] == null || "".equals(names[lastIndex])) {
				continue;
			}
			break;
		}
		if (names[lastIndex] == null || "".equals(names[lastIndex])) {
			return;
		}

		XmlNode temp = head;
		for (int i = 0; i < lastIndex; ++i) {
			if (names[i] == null || "".equals(names[i])) {
				continue;
			}
			XmlNode node;
			if ((node = temp.getChild(names[i])) == null) {
				node = new XmlNode(); // inner node
				temp.addChild(names[i], node);
			}
			temp = node;
		}
		// A second field bound to the same leaf path throws IllegalArgumentException, and this
		// goes up through buildNode and out of fromXml.
		if (temp.getChild(names[lastIndex]) != null) {
			// Duplicate field name
			throw new IllegalArgumentException(
					"XML parseObject duplicate field name"
							+ names[lastIndex]);
		}
		XmlNode node = new XmlNode();
		node.setTextField(f);
		temp.addChild(names[lastIndex], node);
	}
	
	private static void addAttributePath(XmlNode head, String delim,
			String path, Field f) {
		String[] names = path.split(delim);
		if (names.length <= 0) {
			return;
		}
		int lastIndex = names.length - 1;
		for (; lastIndex >= 0; --lastIndex) {
			if (names[lastIndex] == null || "".equals(names[lastIndex])) {
				continue;
			}
			break;
		}
		if (names[lastIndex] == null || "".equals(names[lastIndex])) {
			return;
		}

		XmlNode temp = head;
		for (int i = 0; i < lastIndex; ++i) {
			if (names[i] == null || "".equals(names[i])) {
				continue;
			}
			XmlNode node;
			if ((node = temp.getChild(names[i])) == null) {
				node = new XmlNode(); // inner node
				temp.addChild(names[i], node);
			}
			temp = node;
		}
		// The last segment names an attribute of the element reached by the earlier segments:
		// "item/id" binds attribute id of <item>, and a plain "id" binds an attribute of the tail
		// node.
		temp.addAttributeField(names[lastIndex], f);
	}
	
	/**
	 * Sets only primitive int, long, float, double and boolean fields and String fields; other
	 * types, null values and attributes with no bound field are ignored. setAccessible is never
	 * called, so a field that is not accessible raises IllegalAccessException, which is swallowed
	 * and leaves the field unchanged.
	 */
	private static void setFieldValue(Object object, Field field, String value) {
		if(value == null || object == null || field == null) {
			return;
		}
		try {
			Class clazz = field.getType();
			if(clazz.isArray()) {
				// arrays are not set from attributes
			} else if(clazz == int.class) {
				field.setInt(object, parseInt(value));
			} else if(clazz == long.class) {
				field.setLong(object, parseLong(value));
			} else if(clazz == float.class) {
				field.setFloat(object, parseFloat(value));
			} else if(clazz == double.class) {
				field.setDouble(object, parseDouble(value));
			} else if(clazz == boolean.class) {
				field.setBoolean(object, parseBoolean(value));
			} else if(clazz == String.class) {
				field.set(object, value);
			}
		} catch (IllegalAccessException e) {
		}
	}
	
	private static void skipElement(XmlPullParser parser)
			throws IOException, XmlPullParserException {
		// Depth starts at 1 for the current start tag; for <a><b/></a> it goes 1→2→1→0, so the
		// loop stops on </a> and the caller's nextTag continues after it.
		parser.require(XmlPullParser.START_TAG, null, null);
		int tag = 1;
		while (tag > 0) {
			switch (parser.next()) {
			case XmlPullParser.END_TAG:
				--tag;
				break;
			case XmlPullParser.START_TAG:
				++tag;
				break;
			}
		}
	}
	
	private static void parseNode(XmlPullParser parser, Object obj, XmlNode parent) throws IOException, XmlPullParserException {
		// Attributes must be read while the parser is still on the start tag, before nextTag or
		// nextText moves past it.
		parser.require(XmlPullParser.START_TAG, null, null);
		// Read the attributes first
		XmlNode curNode;
		if(parent.attributeFields != null) {
			int attrCount = parser.getAttributeCount();
			String name, value;
			for(int i = 0; i < attrCount; i++) {
				name = parser.getAttributeName(i);
				value = parser.getAttributeValue(i);
				setFieldValue(obj, parent.getAttributeField(name), value);
			}
		}
		// this is a field node
		if(parent.field != null) {
			// Leaves the parser on this element's end tag, which the enclosing loop's nextTag
			// expects.
			readFieldValue(parser, obj, parent.field);
		} else {
			// loop inner elements
			while (parser.nextTag() != XmlPullParser.END_TAG) {
				if ((curNode = parent.getChild(parser.getName())) == null) {
					skipElement(parser);
					continue;
				}
				parseNode(parser, obj, curNode);
			}
		}
	}
	
	private static void readFieldValue(XmlPullParser parser, Object obj, Field f)
			throws IOException, XmlPullParserException {
		if (parser == null || obj == null || f == null) {
			return;
		}
		Class cls;
		try {
			cls = f.getType();
			if (cls.isArray()) {
				// each element appends one entry to the array
				Class arrayCls = cls.getComponentType();
				Object arrayObj;
				if (arrayCls == int.class) {
					// nextText returns the element's text and leaves the parser on its end tag;
					// text that cannot be parsed becomes 0.
					int newVal = parseInt(parser.nextText());
					int[] arrVal = (int[]) f.get(obj);
					if (arrVal == null) {
						arrayObj = new int[1];
						((int[]) arrayObj)[0] = newVal;
					} else {
						int len = arrVal.length;
						int[] newArr = new int[len + 1];
						System.arraycopy(arrVal, 0, newArr, 0, len);
						newArr[len] = newVal;
						arrayObj = newArr;
					}
				} else if (arrayCls == long.class) {
					long newVal = parseLong(parser.nextText());
					long[] arrVal = (long[]) f.get(obj);
					if (arrVal == null) {
						arrayObj = new long[1];
						((long[]) arrayObj)[0] = newVal;
					} else {
						int len = arrVal.length;
						long[] newArr = new long[len + 1];
						System.arraycopy(arrVal, 0, newArr, 0, len);
						newArr[len] = newVal;
						arrayObj = newArr;
					}
				} else if (arrayCls == float.class) {
					float newVal = parseFloat(parser.nextText());
					float[] arrVal = (float[]) f.get(obj);
					if (arrVal == null) {
						arrayObj = new float[1];
						((float[]) arrayObj)[0] = newVal;
					} else {
						int len = arrVal.length;
						float[] newArr = new float[len + 1];
						System.arraycopy(arrVal, 0, newArr, 0, len);
						newArr[len] = newVal;
						arrayObj = newArr;
					}
				} else if (arrayCls == boolean.class) {
					boolean newVal = parseBoolean(parser.nextText());
					boolean[] arrVal = (boolean[]) f.get(obj);
					if (arrVal == null) {
						arrayObj = new boolean[1];
						((boolean[]) arrayObj)[0] = newVal;
					} else {
						int len = arrVal.length;
						boolean[] newArr = new boolean[len + 1];
						System.arraycopy(arrVal, 0, newArr, 0, len);
						newArr[len] = newVal;
						arrayObj = newArr;
					}
				} else if (arrayCls == String.class) {
					String newVal = parser.nextText();
					String[] arrVal = (String[]) f.get(obj);
					if (arrVal == null) {
						arrayObj = new String[1];
						((String[]) arrayObj)[0] = newVal;
					} else {
						int len = arrVal.length;
						String[] newArr = new String[len + 1];
						System.arraycopy(arrVal, 0, newArr, 0, len);
						newArr[len] = newVal;
						arrayObj = newArr;
					}
				} else {
					// recursive
					Object newVal = parseElement(parser, arrayCls);
					Object arrVal = f.get(obj);
					if (arrVal == null) {
						arrayObj = Array.newInstance(arrayCls, 1);
						Array.set(arrayObj, 0, newVal);
					} else {
						int len = Array.getLength(arrVal);
						arrayObj = Array.newInstance(arrayCls, len + 1);
						System.arraycopy(arrVal, 0, arrayObj, 0, len);
						Array.set(arrayObj, len, newVal);
					}
				}
				f.set(obj, arrayObj);
			} else {
				if (cls == int.class) {
					f.setInt(obj, parseInt(parser.nextText()));
				} else if (cls == long.class) {
					f.setLong(obj, parseLong(parser.nextText()));
				} else if (cls == float.class) {
					f.setFloat(obj, parseFloat(parser.nextText()));
				} else if (cls == double.class) {
					f.setDouble(obj, parseDouble(parser.nextText()));
				} else if (cls == boolean.class) {
					f.setBoolean(obj, parseBoolean(parser.nextText()));
				} else {
					if (cls == String.class) {
						f.set(obj, parser.nextText());
					} else {
						// recursive
						f.set(obj, parseElement(parser, cls));
					}
				}
			}
		} catch (IllegalAccessException e) {}
	}
	
	/**
	 * Boolean.parseBoolean is true only for "true" in any letter case; null and any other text
	 * give false.
	 */
	protected static boolean parseBoolean(String value) {
		return parseBoolean(value, false);
	}
	
	protected static boolean parseBoolean(String value, boolean defaultVal) {
		boolean val = defaultVal;
		try {
			val = Boolean.parseBoolean(value);
		} catch (NumberFormatException e) {
		}
		return val;
	}
	
	protected static long parseLong(String value) {
		return parseLong(value, 0);
	}
	
	/**
	 * Needs a no-argument constructor that can be reached from here; otherwise the result is null
	 * and parseElement returns null.
	 */
	private static <T> T newInstanceOf(Class<T> clazz) {
		try {
			return clazz.newInstance();
		} catch (InstantiationException e) {
		} catch (IllegalAccessException e) {}
		return null;
	}
	
	protected static float parseFloat(String value) {
		return parseFloat(value, 0.0F);
	}
	
	protected static double parseDouble(String value) {
		return parseDouble(value, 0.0);
	}
	
	/**
	 * Failing to create the factory throws IllegalStateException instead of returning null; null
	 * content returns null, which fromXml passes on as null.
	 */
	private static XmlPullParser createParser(String content) {
		if (parserFactory == null) {
			try {
				parserFactory = XmlPullParserFactory.newInstance();
			} catch (XmlPullParserException e) {
				throw new IllegalStateException("Could not create a factory");
			}
		}
		if (parserFactory == null || content == null) { return null; }

		XmlPullParser xmlParser;
		try {
			xmlParser = parserFactory.newPullParser();
		} catch (XmlPullParserException e) {
			throw new IllegalArgumentException();
		}
		try {
			xmlParser.setInput(new StringReader(content));
		} catch (XmlPullParserException e) {
			throw new IllegalArgumentException();
		}
		return xmlParser;
	}
}
