// Replaces the handmark Android-PullToRefresh library (com.handmark.pulltorefresh.library): label setters of the loading header.
package com.handmark.pulltorefresh.library;

/**
 * Texts of the pull header. The replacement draws no header, so setting them has no visible effect.
 */
public interface ILoadingLayout {

	public void setLastUpdatedLabel(CharSequence label);

	public void setPullLabel(CharSequence pullLabel);

	public void setRefreshingLabel(CharSequence refreshingLabel);

	public void setReleaseLabel(CharSequence releaseLabel);
}
