/*
 * Holds one news entry; its compareTo orders entries newest first by date.
 */
package com.obnomex.app.model;

import java.util.Date;

public class NewsItem implements Comparable {
	
    private String title;
    
    private String url;
    
    private String description;
    
    private String imageUrl;

    private String source = "";

    private Date date;

    @Override
    public int compareTo(Object o) {
    	NewsItem other = (NewsItem) o;
    	if (date != null && other != null && other.date != null) {
    		// The arguments are reversed, so a later date sorts first; an item whose date is after
    		// the other's gets a negative result and comes ahead of it.
    		return other.date.compareTo(date);
    	}
		// When either date is missing, the two count as equal, so a sort leaves their relative
		// order unchanged.
		return 0;
	}

    public NewsItem(String title, String url, String description, String imageUrl) {
		super();
		this.title = title;
		this.url = url;
		this.description = description;
		this.imageUrl = imageUrl;
	}

	public String getDescription() {
		return description;
	}
	
	public String getImageUrl() {return imageUrl; }
	
	public String getSource() { return source; }
	
	public String getTitle() {
		return title;
	}
	
	public String getUrl() {
		return url;
	}

	@Override
	public String toString() {
		return "News{" +
				"title=\'" + title + '\'' +
				", url=\'" + url + '\'' +
				", description=\'" + description + '\'' +
				", imageUrl=\'" + imageUrl + '\'' +
				", date=" + date +
				", source=\'" + source + '\'' +
				'}';
	}
}
