package com.fenvotia.securepass;

import android.content.Context;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Map;

/**
 * Small helpers the screens share: a short toast, and the keys of a map copied into a list.
 */
public class SketchwareUtil {
	
	public static void showMessage(Context _context, String _s) {
		Toast.makeText(_context, _s, Toast.LENGTH_SHORT).show();
	}
	
	public static void getAllKeysFromMap(Map<String, Object> _map, ArrayList<String> _output) {
		if (_output == null) return;
		_output.clear();
		if (_map == null || _map.size() <= 0) return;
		_output.addAll(_map.keySet());
	}
}
