package com.telravo.halp.modal;

import java.io.Serializable;

/**
 * A tag of a category. It travels inside HomeCategory lists put in Intents, so it is
 * Serializable. isSelected is the filter screens' selection flag.
 */
public class Tag implements Serializable {

	/**
	 * Same rule as HomeCategory: a changed value breaks reading instances written with the old
	 * one.
	 */
	private static final long serialVersionUID = 1L;

	public String tag_id;
	public String tag_name;
	public boolean isSelected;

	public Tag() {
	}
}
