// Stand-in for PlayPhone's constants, which PlayPhone's SDK brings at run time: the actions and
// value keys that this plug-in uses.
package com.playphone.psgn;

public class PSGNConst {
	public static final String PSGN_DASHBOARD = "dashboard";
	public static final String PSGN_ADD_LEADERBOARD_SCORE = "add_leaderboard_score";
	public static final String HASH_VALUES_LEADERBOARD_ID = "leaderboard_id";
	public static final String HASH_VALUES_LEADERBOARD_SCORE = "leaderboard_score";
	public static final String HASH_VALUES_ACTIVITY = "activity";
	public static final String HASH_VALUES_PURCHASE_PSGN_ITEM_ID = "psgn_item_id";
	public static final String PURCHASE_GAME_ITEM_ID = "game_item_id";
	public static final String PURCHASE_ITEM_QUANTITY = "item_quantity";
}
