/*
 * Adds social login, friends, leaderboard and score calls to the extension callbacks, along with
 * ad display, analytics events and info lookup by index.
 */
package com.zalvatec.deltarune;

public interface ISocial extends IExtensionBase {
	// Social
	public void Init();
	public void Login();
	public void Logout();
	public void LoadFriends();
	public void LoadLeaderboard(String id, int type, int scope, int limit);
	public void LoadPic(String url);
	public void PostScore(String id, int score);
	// Ads
	public void Show(int type, String id, int pos);
	// Analytics
	public void Event(String event);
	// Misc
	public void GetInfo(String index);
}
