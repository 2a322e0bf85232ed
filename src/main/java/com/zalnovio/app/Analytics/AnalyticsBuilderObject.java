/*
 * Holds one analytics record as sixteen optional values, each null until set. A caller makes a
 * Builder, chains setter calls that each store one value and return the same Builder, then calls
 * build(). build() hands the Builder to the private constructor, which copies every Builder field
 * into the new record. The record exposes only getters, and the Builder stays mutable, so one
 * Builder can produce several records, each taking the values the Builder held at its build()
 * call.
 */
package com.zalnovio.app.Analytics;

/**
 * Data Holder class for Analytics data. 
 *
 */
public class AnalyticsBuilderObject {

	/**
	 * Boxed types let null mean "not set", which stays distinct from a code of 0.
	 */
	private Integer category = null;
	private Integer action = null;
	private String pageId = null;
	private String pageLabel = null;
	private String pageType = null;
	private String tabIndex = null;
	private String tabId = null;
	private String schemeType = null;
	private String data = null;
	private String socialId = null;
	private Integer socialProviderType = null;
	private Integer socialActivityType = null;
	private Integer status = null;
	private String pushMessageId = null;
	private String url = null;
	private Long loadingTime = null;

	/**
	 * Private, so build() is the only way to make a record; later setter calls on the same Builder
	 * do not reach a record that was already built.
	 */
	private AnalyticsBuilderObject(Builder builder) {
		category = builder.category;
		action = builder.action;
		pageId = builder.pageId;
		pageLabel = builder.pageLabel;
		pageType = builder.pageType;
		tabIndex = builder.tabIndex;
		tabId = builder.tabId;
		schemeType = builder.schemeType;
		data = builder.data;
		socialId = builder.socialId;
		socialProviderType = builder.socialProviderType;
		socialActivityType = builder.socialActivityType;
		status = builder.status;
		pushMessageId = builder.pushMessageId;
		url = builder.url;
		loadingTime = builder.loadingTime;
	}

	public Long getLoadingTime() {
		return loadingTime;
	}

	public String getUrl() {
		return url;
	}

	public String getPushMessageId() {
		return pushMessageId;
	}

	public Integer getStatus() {
		return status;
	}

	public Integer getSocialActivityType() {
		return socialActivityType;
	}

	public Integer getSocialProviderType() {
		return socialProviderType;
	}

	public String getSocialId() {
		return socialId;
	}

	public String getSchemeType() {
		return schemeType;
	}

	public String getData() {
		return data;
	}

	public String getTabId() {
		return tabId;
	}

	public String getTabIndex() {
		return tabIndex;
	}

	public String getPageType() {
		return pageType;
	}

	public String getPageLabel() {
		return pageLabel;
	}

	public String getPageId() {
		return pageId;
	}

	public Integer getAction() {
		return action;
	}

	public Integer getCategory() {
		return category;
	}

	/**
	 * Mirrors the record's fields one for one; a field added to the record also needs a field
	 * here, a setter, and a copy line in the constructor, or it stays null.
	 */
	public static class Builder {

		private Integer category = null;
		private Integer action = null;
		private String pageId = null;
		private String pageLabel = null;
		private String pageType = null;
		private String tabIndex = null;
		private String tabId = null;
		private String schemeType = null;
		private String data = null;
		private String socialId = null;
		private Integer socialProviderType = null;
		private Integer socialActivityType = null;
		private Integer status = null;
		private String pushMessageId = null;
		private String url = null;
		private Long loadingTime = null;

		/**
		 * Every field starts null, so a record built with no setter calls has all getters
		 * returning null.
		 */
		public Builder() {

		}

		/**
		 * Every setter returns this so calls can be chained; calling one twice keeps the last
		 * value, and passing null clears the field.
		 */
		public Builder category(Integer category) {
			this.category = category;
			return this;
		}

		public Builder action(Integer action) {
			this.action = action;
			return this;
		}

		public Builder pageId(String pageId) {
			this.pageId = pageId;
			return this;
		}

		public Builder pageLabel(String pageLabel) {
			this.pageLabel = pageLabel;
			return this;
		}

		public Builder pageType(String pageType) {
			this.pageType = pageType;
			return this;
		}

		public Builder tabIndex(String tabIndex) {
			this.tabIndex = tabIndex;
			return this;
		}

		public Builder tabId(String tabId) {
			this.tabId = tabId;
			return this;
		}

		public Builder schemeType(String schemeType) {
			this.schemeType = schemeType;
			return this;
		}

		public Builder data(String data) {
			this.data = data;
			return this;
		}

		public Builder socialId(String socialId) {
			this.socialId = socialId;
			return this;
		}

		public Builder socialProviderType(Integer socialProviderType) {
			this.socialProviderType = socialProviderType;
			return this;
		}

		public Builder socialActivityType(Integer socialActivityType) {
			this.socialActivityType = socialActivityType;
			return this;
		}

		public Builder status(Integer status) {
			this.status = status;
			return this;
		}

		public Builder pushMessageId(String pushMessageId) {
			this.pushMessageId = pushMessageId;
			return this;
		}

		public Builder url(String url) {
			this.url = url;
			return this;
		}

		public Builder loadingTime(Long loadingTime) {
			this.loadingTime = loadingTime;
			return this;
		}

		/**
		 * Each call creates a new record from the current Builder values.
		 */
		public AnalyticsBuilderObject build() {
			return new AnalyticsBuilderObject(this);
		}
	}
}
