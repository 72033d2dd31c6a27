// Stands in for the skin loader library cn.feng.skin.manager (android-skin-loader): the
// LayoutInflater factory that keeps the views whose attributes follow the skin.
package cn.feng.skin.manager.loader;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.astuetz.ListViewTabStrip;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import cn.feng.skin.manager.entity.DynamicAttr;

/**
 * Views inflated with skin:enable="true" (namespace http://schemas.android.com/android/skin), and
 * views added in code, are kept with their skinnable attributes ("background", "textColor",
 * "drawableTop", and a ListViewTabStrip's "pstsIndicatorColorList" and "pstsSelectedTextColorList"). Each is given the current skin's resource when added and on applySkin().
 */
public class SkinInflaterFactory implements LayoutInflater.Factory {

	public static final String NAMESPACE = "http://schemas.android.com/android/skin";
	public static final String ATTR_SKIN_ENABLE = "enable";

	private static final String[] PREFIXES = {"android.widget.", "android.view.", "android.webkit."};

	private final Map<View, List<DynamicAttr>> skinItems = new LinkedHashMap<View, List<DynamicAttr>>();

	@Override
	public View onCreateView(String name, Context context, AttributeSet attrs) {
		if (!attrs.getAttributeBooleanValue(NAMESPACE, ATTR_SKIN_ENABLE, false)) {
			return null;
		}
		View view = createView(context, name, attrs);
		if (view == null) {
			return null;
		}
		List<DynamicAttr> list = new ArrayList<DynamicAttr>();
		for (int i = 0; i < attrs.getAttributeCount(); i++) {
			String attrName = attrs.getAttributeName(i);
			String value = attrs.getAttributeValue(i);
			if (isSupported(attrName) && value != null && value.startsWith("@")) {
				try {
					int id = Integer.parseInt(value.substring(1));
					if (id != 0) {
						list.add(new DynamicAttr(attrName, id));
					}
				} catch (NumberFormatException e) {
					// not a resource reference
				}
			}
		}
		if (!list.isEmpty()) {
			dynamicAddSkinEnableView(context, view, list);
		}
		return view;
	}

	private View createView(Context context, String name, AttributeSet attrs) {
		LayoutInflater inflater = LayoutInflater.from(context);
		try {
			if (name.indexOf('.') != -1) {
				return inflater.createView(name, null, attrs);
			}
			for (String prefix : PREFIXES) {
				try {
					return inflater.createView(name, prefix, attrs);
				} catch (ClassNotFoundException e) {
					// try the next package
				}
			}
		} catch (Exception e) {
			// left to the inflater
		}
		return null;
	}

	private static boolean isSupported(String attrName) {
		return "background".equals(attrName) || "textColor".equals(attrName) || "drawableTop".equals(attrName)
				|| "pstsIndicatorColorList".equals(attrName) || "pstsSelectedTextColorList".equals(attrName);
	}

	public void dynamicAddSkinEnableView(Context context, View view, String attrName, int attrValueResId) {
		List<DynamicAttr> list = new ArrayList<DynamicAttr>();
		list.add(new DynamicAttr(attrName, attrValueResId));
		dynamicAddSkinEnableView(context, view, list);
	}

	public void dynamicAddSkinEnableView(Context context, View view, List<DynamicAttr> pDAttrs) {
		if (view == null || pDAttrs == null) {
			return;
		}
		List<DynamicAttr> kept = skinItems.get(view);
		if (kept == null) {
			kept = new ArrayList<DynamicAttr>();
			skinItems.put(view, kept);
		}
		for (DynamicAttr attr : pDAttrs) {
			if (!isSupported(attr.attrName)) {
				continue;
			}
			for (int i = kept.size() - 1; i >= 0; i--) {
				if (kept.get(i).attrName.equals(attr.attrName)) {
					kept.remove(i);
				}
			}
			kept.add(attr);
			apply(view, attr);
		}
	}

	public void applySkin() {
		for (Map.Entry<View, List<DynamicAttr>> e : skinItems.entrySet()) {
			for (DynamicAttr attr : e.getValue()) {
				apply(e.getKey(), attr);
			}
		}
	}

	public void clean() {
		skinItems.clear();
	}

	private static void apply(View view, DynamicAttr attr) {
		SkinManager skin = SkinManager.getInstance();
		boolean external = skin.isExternalSkin();
		Resources res = view.getContext().getResources();
		int id = attr.refResId;
		try {
			if ("background".equals(attr.attrName)) {
				if ("color".equals(res.getResourceTypeName(id))) {
					view.setBackgroundColor(external ? skin.getColor(id) : res.getColor(id));
				} else {
					view.setBackgroundDrawable(external ? skin.getDrawable(id) : res.getDrawable(id));
				}
			} else if ("textColor".equals(attr.attrName) && view instanceof TextView) {
				((TextView) view).setTextColor(external ? skin.getColorStateList(id) : res.getColorStateList(id));
			} else if ("drawableTop".equals(attr.attrName) && view instanceof TextView) {
				TextView tv = (TextView) view;
				Drawable[] d = tv.getCompoundDrawables();
				tv.setCompoundDrawablesWithIntrinsicBounds(d[0], external ? skin.getDrawable(id) : res.getDrawable(id), d[2], d[3]);
			} else if ("pstsIndicatorColorList".equals(attr.attrName) && view instanceof ListViewTabStrip) {
				((ListViewTabStrip) view).setIndicatorColor(external ? skin.getColor(id) : res.getColor(id));
			} else if ("pstsSelectedTextColorList".equals(attr.attrName) && view instanceof ListViewTabStrip) {
				((ListViewTabStrip) view).setSelectedTextColor(external ? skin.getColor(id) : res.getColor(id));
			}
		} catch (Resources.NotFoundException e) {
			// the view keeps what it shows
		}
	}
}
