/*
 * One node in the per-class binding tree that XmlBinder builds. It is either a leaf, holding the
 * field that receives an element's text or nested object, or an inner node mapping child element
 * names to further nodes, and either kind can also bind attribute names to fields. addChild and
 * setTextField each throw if the other role is already set, so no node has both. The maps are
 * created on first use, and a null map means none.
 */
package com.bravovio.xml;

import java.lang.reflect.Field;
import java.util.HashMap;

public class XmlNode {
	// node on the path of XML parseObject
	public Field field; // field for the final node in XML parseObject
	public HashMap<String, Field> attributeFields; // attributes of this node<AttrName, Field>
	public HashMap<String, XmlNode> childNodes; // children of this node XMLElement parseObject
	
	public Field getAttributeField(String name) {
		if(this.attributeFields == null) {
			return null;
		}
		return this.attributeFields.get(name);
	}

	public void addChild(String name, XmlNode node) {
		// Null names or nodes are ignored; a child already under the same name is replaced, which
		// is why addElementPath checks getChild before adding a leaf.
		if (name == null || node == null) { return; }
		if (field != null) { throw new IllegalArgumentException(
				"XMLElement field & elements must not be NON NULL at same time"); }
		if (this.childNodes == null) {
			this.childNodes = new HashMap<String, XmlNode>();
		}
		this.childNodes.put(name, node);
	}
	
	/**
	 * A repeated attribute name replaces the field bound earlier.
	 */
	public void addAttributeField(String name, Field f) {
		if(name == null || f == null) {
			return;
		}
		if(this.attributeFields == null) {
			this.attributeFields = new HashMap<String, Field>();
		}
		this.attributeFields.put(name, f);
	}
	
	public void setTextField(Field f) {
		if (f == null) { return; }
		if (childNodes != null) { throw new IllegalArgumentException(
				"XMLElement field & elements must not be NON NULL at same time"); }
		field = f;
	}

	/**
	 * Returns null when there are no children or no match, and parseNode then skips that element.
	 */
	public XmlNode getChild(String path) {
		if (childNodes == null) { return null; }
		return childNodes.get(path);
	}
}
