package com.telravo.halp.modal;

/**
 * One photo of an establishment's gallery, with who posted it and when. index_id is the paging
 * cursor and the photo's review.
 */
public class GalleryPhotoDO {

	public String establishment_photo;
	public String index_id;
	public String posted_on;
	public String uploaded_by;
	public String user_id;
	/**
	 * The uploader's picture; establishment_photo is the photo itself.
	 */
	public String user_thumb;

	public GalleryPhotoDO() {
	}
}
