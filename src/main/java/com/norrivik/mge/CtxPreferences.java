/*
 * Wraps one private SharedPreferences file, named by the id given to inst or "Default", offering
 * chained string writes, a full clear and a copy of its string entries into a Bundle; each inst
 * call builds a new wrapper.
 */
package com.norrivik.mge;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.Map;

public class CtxPreferences {
	private SharedPreferences preferences;
	
	private CtxPreferences(Context ac, String id)
	{
		preferences = ac.getSharedPreferences(id, Context.MODE_PRIVATE);
	}
	
	public static CtxPreferences inst(Context ac, String id)
	{
		return new CtxPreferences(ac, id);
	}
	
	public static CtxPreferences inst(Context ac)
	{
		return inst(ac, "Default");
	}
	
	public SharedPreferences.Editor edit()
	{
		// Changes made through the returned editor take effect only once the caller commits or
		// applies it.
		return preferences.edit();
	}
	
	public CtxPreferences put(String key, String value)
	{
		// apply() updates the in-memory values at once and writes to disk in the background, so no
		// write failure is reported here.
		preferences.edit().putString(key, value).apply();
		return this;
	}
	
	public Bundle strings()
	{
		Bundle bundle = new Bundle();
		
		// Entries of other types, such as ints, booleans or string sets, are skipped, so a key
		// saved as a number never appears in the Bundle.
		for (Map.Entry<String, ?> entry : preferences.getAll().entrySet())
		{
			if (entry.getValue() instanceof String)
			{
				bundle.putString(entry.getKey(), (String) entry.getValue());
			}
		}
		
		return bundle;
	}
	
	public CtxPreferences clear()
	{
		preferences.edit().clear().apply();
		return this;
	}
}
