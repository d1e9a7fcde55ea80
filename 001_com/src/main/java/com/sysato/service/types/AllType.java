/*
 * Response holding titled sections, each with a subtitle and id/name items whose id defaults to
 * -1.
 */
package com.sysato.service.types;

public class AllType extends JsonType {

	public static class Item {

		public int id = -1;
		public String name = null;
	}

	public static class Section {

		public String title = null;
		public String subtitle = null;
		public Item[] items = null;
	}

	public Section[] sections = null;
}
