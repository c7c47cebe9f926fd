/*
 * Defines shared String constants that name the setting keys, so code that reads or writes a
 * setting can use one spelling of each key.
 */
package com.calberel.content.util;

/**
 * Declared abstract so it cannot be instantiated directly; it has only static constants and no
 * instance state.
 */
public abstract class PropertyConstants {

	/**
	 * The key text is what gets looked up, and here it differs from the constant name: PUB_MOD
	 * stands for "pubMode". Changing a value changes the key it matches.
	 */
	public static final String PUB_MOD = "pubMode";
	public static final String FEED_DEPTH = "feedDepth";
	public static final String CONTENT_TREE_DEPTH = "contentTreeDepth";
	public static final String INCLUDE_CONTENT_FEED_TREE = "includeContentFeedTree";
	public static final String INCLUDE_CONTENT_TREE = "includeContentTree";
	public static final String INCLUDE_HIGHLIGHT="includeHighlight";
	public static final String RENDER = "render";
	public static final String SECTIONS_TO_INCLUDE = "sectionsToInclude";
	public static final String SECTIONS_TO_EXCLUDE = "sectionsToExclude";
	public static final String POPULAR_CONTENT = "popularContent";
	public static final String INCLUDE_NEIGHBOURS = "includeNeighbours";
	public static final String NEIGHBOUR_PADDING = "neighbourPadding";
	public static final String SINGLE_RESOURCE = "singleResource";
	public static final String COLLECTION_RESOURCE = "collectionResource";
	public static final String SUBJECTS_RESOURCE = "subjectsResource";
	public static final String ASSOCIATION_RESOURCE = "associationResource";
	public static final String ASSOCIATIONS_RESOURCE = "associationsResource";
	public static final String VIEWERS = "viewers";
	public static final String CREATORS = "creators";
	public static final String MODIFIERS = "modifiers";
	public static final String REMOVERS = "removers";
	public static final String OPINIONATORS = "opinionators";
	public static final String MODERATORS = "moderators";
	/**
	 * The value "imageFSDir" is shorter than the constant name.
	 */
	public static final String IMAGE_FILESYSTEM_DIR = "imageFSDir";
	public static final String IMAGE_IMPORT_FILESYSTEM_DIR = "imageImportFSDir";
	public static final String IMAGE_REQUEST_SIZE_MAX = "imageRequestSizeMax";
	public static final String IMAGE_FILE_SIZE_MAX = "imageFileSizeMax";
	/**
	 * The key is just "watermark", without the image prefix the constant name carries.
	 */
	public static final String IMAGE_WATERMARK = "watermark";
	public static final String UPLOAD_FORM_ITEM = "uploadFormItem";
}
