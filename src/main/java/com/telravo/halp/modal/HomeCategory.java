package com.telravo.halp.modal;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A category with its tags, as the tag list reply gives it. Lists of it are put in Intents as
 * "categories", so it is Serializable. isSelected is the filter screens' selection flag.
 */
public class HomeCategory implements Serializable {

	/**
	 * Kept at 1. A different value fails deserialization of any instance written with the old one.
	 */
	private static final long serialVersionUID = 1L;

	public String category_id;
	public String category_name;
	public String image_url;
	/**
	 * Tag must stay Serializable too, or writing a category fails.
	 */
	public ArrayList<Tag> tags;
	public boolean isSelected;

	public HomeCategory() {
	}
}
