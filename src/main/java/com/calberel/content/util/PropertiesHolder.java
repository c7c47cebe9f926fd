/*
 * Looks up settings in two Properties layers, where content wins over definition, and an optional
 * prefix makes "prefix.key" win over the plain key. The constructors and setters that take a
 * Relationship or RelationshipDefinition set the prefix to its var name. They also replace a layer
 * with what getProperties returns when it is handed the current layer, passing that result on
 * through content or definition B. The int, long and boolean getters all resolve through
 * getProperty. main builds nested holders with the private copy constructor and prints their
 * lookups.
 */
package com.calberel.content.util;

import com.calberel.content.Content;
import com.calberel.content.ContentDefinition;
import com.calberel.content.Relationship;
import com.calberel.content.RelationshipDefinition;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/* Holds definition and content properties. Content properties
 * take precedence over definition properties, and a prefixed
 * key (prefix.key) takes precedence over the plain key.
 */

public class PropertiesHolder implements Serializable {

	private String prefix;
	private Properties definitionProperties;
	private Properties contentProperties;

	/**
	 * Starts with no prefix and two empty layers.
	 */
	public PropertiesHolder() {
		reset();
	}

	/**
	 * Each layer becomes a new empty Properties whose defaults are the source layer, so keys set
	 * on the copy leave the source unchanged and unset keys fall through to it. The prefix stays
	 * null.
	 */
	private PropertiesHolder(PropertiesHolder propertiesHolder) {
		this.definitionProperties = new Properties(propertiesHolder.getDefinitionProperties());
		this.contentProperties = new Properties(propertiesHolder.getContentProperties());
	}

	/**
	 * Shares the parent's definition layer by reference. The content layer comes from passing the
	 * parent's content layer to the relationship, then passing that result to content B's
	 * getProperties.
	 */
	public PropertiesHolder(PropertiesHolder propertiesHolder, Relationship relationship) {

		this.prefix = relationship.getDefinition().getVarName();
		this.definitionProperties = propertiesHolder.getDefinitionProperties();
		this.contentProperties = relationship.getProperties(propertiesHolder.getContentProperties());
		this.contentProperties = relationship.getContentB().getProperties(contentProperties);
	}

	public PropertiesHolder(PropertiesHolder propertiesHolder, Relationship relationship, String view) {

		this.prefix = relationship.getDefinition().getVarName();
		this.definitionProperties = propertiesHolder.getDefinitionProperties();
		this.contentProperties = relationship.getProperties(propertiesHolder.getContentProperties(), view);
		this.contentProperties = relationship.getContentB().getProperties(contentProperties, view);
	}

	/**
	 * Mirror of the Relationship constructor: the definition layer is rebuilt through the
	 * relationship definition and definition B, while the parent's content layer is shared by
	 * reference.
	 */
	public PropertiesHolder(PropertiesHolder propertiesHolder, RelationshipDefinition relationshipDefinition) {

		this.prefix = relationshipDefinition.getVarName();
		this.definitionProperties = relationshipDefinition.getProperties(propertiesHolder.getDefinitionProperties());
		this.definitionProperties = relationshipDefinition.getContentDefinitionB().getProperties(definitionProperties);
		this.contentProperties = propertiesHolder.getContentProperties();
	}

	public PropertiesHolder(PropertiesHolder propertiesHolder, RelationshipDefinition relationshipDefinition, String view) {

		this.prefix = relationshipDefinition.getVarName();
		this.definitionProperties = relationshipDefinition.getProperties(propertiesHolder.getDefinitionProperties(), view);
		this.definitionProperties = relationshipDefinition.getContentDefinitionB().getProperties(definitionProperties, view);
		this.contentProperties = propertiesHolder.getContentProperties();
	}

	/**
	 * Discards the prefix and both layers, so earlier lookups have no effect afterwards.
	 */
	public void reset() {
		prefix = null;
		definitionProperties = new Properties();
		contentProperties = new Properties();
	}

	public String getProperty(String key) {
		return getProperty(prefix, key, null);
	}

	public String getProperty(String key, String defaultValue) {
		return getProperty(prefix, key, defaultValue);
	}

	/**
	 * The plain key is resolved first and then used as the default for the prefixed lookup. With
	 * content sortBy=a and definition my.sortBy=b, prefix "my" yields b, because the prefixed key
	 * is also searched in the definition layer. A null prefix skips the second step.
	 */
	public String getProperty(String prefix, String key, String defaultValue) {
		String value = getContentProperty(key, defaultValue);
		if (prefix != null) {
			value = getContentProperty(prefix + "." +key, value);
		}

		return value;
	}
	
	public int getIntProperty(String key, int defaultValue) {
		return getIntProperty(prefix, key, defaultValue);
	}
	
	public int getIntProperty(String prefix, String key, int defaultValue) {
		int result = defaultValue;
		try {
			// The default is turned into text and fed in as the lookup default, so a missing key
			// parses back to it. Padding such as " 12 " is trimmed, and text like "abc" throws
			// NumberFormatException, which leaves the default.
			result = Integer.valueOf(getProperty(prefix, key, "" + result).trim());
		} catch (NumberFormatException e) {
			//Do nothing...
		}
		return result;
	}
	
	public long getLongProperty(String key, long defaultValue) {
		return getLongProperty(prefix, key, defaultValue);
	}
	
	public long getLongProperty(String prefix, String key, long defaultValue) {
		long result = defaultValue;
		try {
			result = Long.valueOf(getProperty(prefix, key, "" + result).trim());
		} catch (NumberFormatException e) {
			//Do nothing...
		}
		return result;
	}
	
	public boolean getBooleanProperty(String key, boolean defaultValue) {
		return getBooleanProperty(prefix, key, defaultValue);
	}
	
	public boolean getBooleanProperty(String prefix, String key, boolean defaultValue) {
		// Only a case-insensitive "true" gives true, so an unparsable value such as "yes" gives
		// false rather than the default.
		return Boolean.valueOf(getProperty(prefix, key, "" + defaultValue).trim());
	}

	public Set<Object> keySet() {
		Set<Object> keySet = new HashSet<Object>();
		// Properties.keySet holds only each layer's own keys, so keys reachable only through
		// copy-constructor defaults are missing here, unlike in stringPropertyNames.
		keySet.addAll(definitionProperties.keySet());
		keySet.addAll(contentProperties.keySet());
		return keySet;
	}

	public Set<String> stringPropertyNames() {
		Set<String> stringPropertyNames = new HashSet<String>();
		// stringPropertyNames follows each layer's default chain and returns only keys whose key
		// and value are both Strings.
		stringPropertyNames.addAll(definitionProperties.stringPropertyNames());
		stringPropertyNames.addAll(contentProperties.stringPropertyNames());
		return stringPropertyNames;
	}

	private Properties getDefinitionProperties() {
		return definitionProperties;
	}

	public void setDefinitionProperties(Properties definitionProperties) {
		// A null argument is ignored, keeping the current definition layer.
		if (definitionProperties != null) {
			this.definitionProperties = definitionProperties;
		}
	}

	public void setDefinitionProperties(RelationshipDefinition relationshipDefinition) {
		setDefinitionProperties(relationshipDefinition, "default");
	}

	public void setDefinitionProperties(RelationshipDefinition relationshipDefinition, String view) {
		// Sets the prefix as well, unlike the ContentDefinition overloads, which leave it
		// unchanged.
		this.prefix = relationshipDefinition.getVarName();
		this.definitionProperties = relationshipDefinition.getProperties(definitionProperties, view);
	}

	public void setDefinitionProperties(ContentDefinition contentDefinition) {
		setDefinitionProperties(contentDefinition, "default");
	}

	public void setDefinitionProperties(ContentDefinition contentDefinition, String view) {
		this.definitionProperties = contentDefinition.getProperties(definitionProperties, view);
	}

	private Properties getContentProperties() {
		return contentProperties;
	}

	private String getContentProperty(String key, String defaultValue) {
		// The definition lookup is evaluated first and serves as the default, so a content value,
		// including one from its default chain, always wins.
		return contentProperties.getProperty(key, definitionProperties.getProperty(key, defaultValue));
	}

	public void setContentProperties(Relationship relationship, String view) {
		// Replaces the content layer but keeps the current prefix.
		contentProperties = relationship.getProperties(contentProperties, view);
	}

	public void setContentProperties(Content content, String view) {
		contentProperties = content.getProperties(contentProperties, view);
	}

	// test
	public static void main(String... args) {

		// initialize
		PropertiesHolder ph1 = new PropertiesHolder();
		// The private getters give main direct access to the layers.
		ph1.getDefinitionProperties().setProperty("sortBy", "name");
		ph1.getDefinitionProperties().setProperty("sortOrder", "ASC");
		System.out.println("1");
		System.out.println("    sortBy: " + ph1.getProperty("sortBy"));
		System.out.println("    sortOrder: " + ph1.getProperty("sortOrder"));
		
		// level 1, defaults from ph1
		PropertiesHolder ph2 = new PropertiesHolder(ph1);
		ph2.getDefinitionProperties().setProperty("sortBy", "score");
		ph2.getContentProperties().setProperty("my.sortBy", "id");
		System.out.println("2");
		// Prints score from ph2's own definition layer. my.sortBy is id from the content layer,
		// and both sortOrder lookups print ASC, inherited from ph1.
		System.out.println("    sortBy: " + ph2.getProperty("sortBy"));
		System.out.println("    my.sortBy: " + ph2.getProperty("my", "sortBy", null));
		System.out.println("    sortOrder: " + ph2.getProperty("sortOrder"));
		System.out.println("    my.sortOrder: " + ph2.getProperty("my", "sortOrder", null));
		
		// level 2, defaults from ph2
		PropertiesHolder ph3 = new PropertiesHolder(ph2);
		ph3.getDefinitionProperties().setProperty("sortBy", "location");
		ph3.getContentProperties().setProperty("my.sortBy", "date");
		ph3.getContentProperties().setProperty("my.sortOrder", "DESC");
		System.out.println("3");
		// Prints location, and my.sortBy prints date.
		System.out.println("    sortBy: " + ph3.getProperty("sortBy"));
		System.out.println("    my.sortBy: " + ph3.getProperty("my", "sortBy", null));
		// No x.sortBy key exists, so the plain value location is printed.
		System.out.println("    x.sortBy: " + ph3.getProperty("x", "sortBy", null));
		// ASC reaches ph3 through the default chain of ph2 and then ph1.
		System.out.println("    sortOrder: " + ph3.getProperty("sortOrder"));
		// DESC comes from the prefixed content key and overrides the inherited ASC.
		System.out.println("    my.sortOrder: " + ph3.getProperty("my", "sortOrder", null));
		System.out.println("    x.sortOrder: " + ph3.getProperty("x", "sortOrder", null));
	}
}
