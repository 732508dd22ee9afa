// Stand-in for PlayPhone's billing callback interface, which PlayPhone's SDK brings at run time.
package com.playphone.psgn;

import java.util.HashMap;

public interface PSGNBillingInterface {
	void onCancel(HashMap<String, Object> values);
	void onFail(HashMap<String, Object> values);
	void onRestore(HashMap<String, Object> values);
	void onSuccess(HashMap<String, Object> values);
}
