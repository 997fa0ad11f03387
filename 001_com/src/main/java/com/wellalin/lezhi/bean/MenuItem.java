/*
 * Describes one navigation entry: the screen class it opens, a display name, an icon given as a
 * resource name or path, and whether it needs login. Two static default arrays, SYSTEM_MENUS for
 * the full menu and MAIN_MENUS for the main menu, are built when the class is first initialised,
 * reading localised strings through LezhiApplication's context. The target screen is kept both as
 * a Class and as its name, and getItemClass falls back to loading the class by name, which is how
 * items restored from a parcel regain it. Equality and hashing use id alone.
 */
package com.wellalin.lezhi.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.wellalin.lezhi.activity.CampaignActivity;
import com.wellalin.lezhi.activity.FriendsNews;
import com.wellalin.lezhi.activity.LezhiBookmark;
import com.wellalin.lezhi.activity.MessageCenter;
import com.wellalin.lezhi.activity.MyRecommend;
import com.wellalin.lezhi.activity.PopularityContainer;
import com.wellalin.lezhi.activity.R;
import com.wellalin.lezhi.activity.RecommendList;
import com.wellalin.lezhi.activity.TopicActivity;
import com.wellalin.lezhi.utils.LezhiApplication;

/**
 * 用户菜单项
 * 
 * 
 */
public class MenuItem implements Parcelable {
	/**
	 * 空的类名
	 */
	public static final String EMPTY_CLASS_NAME = "";
	/**
	 * 空的资源ID
	 */
	public static final int EMPTY_RESOURCE = -1;
	/**
	 * 空的资源文件
	 */
	public static final String EMPTY_RESOURCE_STRING = "";

	/**
	 * Id given by every convenience constructor; only the full constructor or setId assigns
	 * another value.
	 */
	private static final int EMPTY_ID = -1;

	/**
	 * Reads fields in exactly the order writeToParcel writes them: id, class name, icon resource
	 * name, icon path, menu name, then the login flag as 1 or 0. action, state and itemClass are
	 * not carried, so the rebuilt item resolves its class from className in getItemClass.
	 */
	public static Creator<MenuItem> CREATOR = new Creator<MenuItem>() {
		@Override
		public MenuItem[] newArray(int size) {
			return new MenuItem[size];
		}

		@Override
		public MenuItem createFromParcel(Parcel source) {
			MenuItem item = new MenuItem();
			item.setId(source.readInt());
			item.setClassName(source.readString());
			item.setIconResourceString(source.readString());
			item.setIconPath(source.readString());
			item.setMenuName(source.readString());
			item.setNeedLogin(source.readInt() == 1 ? true : false);

			return item;
		}
	};

	/**
	 * Default entries for the full menu, which Menu copies into its list when no saved menu
	 * exists. The boolean variants mark entries that require login, while the int variants leave
	 * needLogin false.
	 */
	public static final MenuItem[] SYSTEM_MENUS = new MenuItem[] {
			new MenuItem(RecommendList.class, LezhiApplication.getContext().getString(R.string.navigation_item_name_recommended), "icon_rec", true),
			new MenuItem(PopularityContainer.class, LezhiApplication.getContext()
					.getString(R.string.navigation_item_name_popularity), "icon_pop", 0),
			new MenuItem(TopicActivity.class, LezhiApplication.getContext().getString(R.string.navigation_item_name_topic), "icon_topic", 0),
			new MenuItem(LezhiBookmark.class, LezhiApplication.getContext().getString(R.string.navigation_item_name_bookmark),
					"icon_bookmark", true),
			new MenuItem(MyRecommend.class, LezhiApplication.getContext().getString(R.string.navigation_item_name_myrecommended),
					"icon_myrec", true),
			new MenuItem(MessageCenter.class, LezhiApplication.getContext().getString(R.string.navigation_item_name_messagecenter),
					"icon_feedback", true),
			new MenuItem(CampaignActivity.class, LezhiApplication.getContext().getString(R.string.navigation_item_name_action),
					"icon_campaign", 0),
			new MenuItem(FriendsNews.class, LezhiApplication.getContext().getString(R.string.str_tv_title_FriendsNews),
					"icon_friendsnews", true) };

	/**
	 * Default entries for the main menu, used by Menu on first load and by resetMainMenu; the icon
	 * names here differ from SYSTEM_MENUS for the same screens.
	 */
	public static final MenuItem[] MAIN_MENUS = new MenuItem[] {
			new MenuItem(RecommendList.class, LezhiApplication.getContext().getString(R.string.navigation_item_name_recommended),
					"rec_default_bk", true),
			new MenuItem(TopicActivity.class, LezhiApplication.getContext().getString(R.string.navigation_item_name_topic),
					"topic_default_bk", 0),
			new MenuItem(PopularityContainer.class, LezhiApplication.getContext()
					.getString(R.string.navigation_item_name_popularity), "pop_default_bk", 0),
			new MenuItem(LezhiBookmark.class, LezhiApplication.getContext().getString(R.string.navigation_item_name_bookmark),
					"bookmark_default_bk", true),
			new MenuItem(MyRecommend.class, LezhiApplication.getContext().getString(R.string.navigation_item_name_myrecommended),
					"myrec_default_bk", true) };

	private int id;
	private String action;
	private String className;
	private String iconPath;
	private String menuName;
	private String iconResourceString;
	private boolean needLogin;
	private int state;

	public MenuItem() {
	}

	/**
	 * The delegated constructor sets className to empty because itemClass is null, so it is
	 * overwritten here; the class itself is loaded only later, by getItemClass.
	 */
	public MenuItem(String className, String menuName) {
		this(EMPTY_ID, null, EMPTY_RESOURCE_STRING, null, menuName, false, null);
		this.className = className;
	}

	public MenuItem(Class itemClass, String menuName) {
		this(EMPTY_ID, null, EMPTY_RESOURCE_STRING, null, menuName, false, itemClass);
	}

	private MenuItem(String className, String menuName, String iconResourceString) {
		this(EMPTY_ID, null, iconResourceString, null, menuName, false, null);
		this.className = className;
	}

	public MenuItem(Class itemClass, String menuName, String iconResourceString, int state) {
		this(EMPTY_ID, null, iconResourceString, null, menuName, false, itemClass);
		setState(0);
	}

	public MenuItem(Class itemClass, String menuName, int state) {
		this(EMPTY_ID, null, EMPTY_RESOURCE_STRING, null, menuName, false, itemClass);
		setState(0);
	}

	/**
	 * Delegates to the icon-and-state constructor, which leaves needLogin false, then overwrites
	 * it with the given flag.
	 */
	public MenuItem(Class itemClass, String menuName, String iconResourceString, boolean needLogin) {
		this(itemClass, menuName, iconResourceString, 0);
		this.needLogin = needLogin;
	}

	private Class itemClass;

	/**
	 * Full constructor; className is derived from itemClass so the two agree, and a null class
	 * gives EMPTY_CLASS_NAME.
	 */
	public MenuItem(int id, String action, String iconResourceString, String iconPath, String menuName, boolean needLogin, Class itemClass) {
		this.id = id;
		this.action = action;
		this.iconResourceString = iconResourceString;
		this.iconPath = iconPath;
		this.menuName = menuName;
		this.needLogin = needLogin;
		this.itemClass = itemClass;
		if (itemClass != null) {
			this.className = itemClass.getName();
		} else {
			this.className = EMPTY_CLASS_NAME;
		}
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public boolean isNeedLogin() {
		return needLogin;
	}

	public void setNeedLogin(boolean needLogin) {
		this.needLogin = needLogin;
	}

	public String getIconPath() {
		return iconPath;
	}

	public void setIconPath(String iconPath) {
		this.iconPath = iconPath;
	}

	/**
	 * Prefers the stored Class, otherwise loads by name; after unparcelling, for example,
	 * className "com.wellalin.lezhi.activity.RecommendList" is loaded with Class.forName. An empty
	 * name or a class that cannot be found gives null, and the loaded class is not cached, so each
	 * call looks it up again.
	 */
	public Class getItemClass() {
		Class c = null;
		try {
			if (itemClass != null) {
				c = itemClass;
			} else if (!TextUtils.equals(EMPTY_CLASS_NAME, className)) {
				c = Class.forName(className);
			}
		} catch (ClassNotFoundException e) {
			// ignore
		}
		return c;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	/**
	 * Keeps className in step with itemClass, as the full constructor does.
	 */
	public void setItemClass(Class itemClass) {
		this.itemClass = itemClass;
		if (itemClass != null) {
			this.className = itemClass.getName();
		} else {
			this.className = EMPTY_CLASS_NAME;
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(className);
		dest.writeString(iconResourceString);
		dest.writeString(iconPath);
		dest.writeString(menuName);
		dest.writeInt(needLogin ? 1 : 0);
	}

	@Override
	public int hashCode() {
		// Depends only on id, matching equals, so items with the same id hash alike whatever their
		// other fields.
		return id + 31;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		MenuItem other = (MenuItem) obj;
		if (id != other.id)
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "MenuItem{" + "id=" + id + ", className='" + className + '\'' + ", action='" + action + '\'' + ", iconPath='" + iconPath + '\''
				+ ", menuName='" + menuName + '\'' + ", iconResourceString='" + iconResourceString + '\'' + ", needLogin=" + needLogin
				+ ", state=" + state + ", itemClass=" + itemClass + '}';
	}

	public String getMenuName() {
		return menuName;
	}

	public void setMenuName(String menuName) {
		this.menuName = menuName;
	}

	public String getIconResourceString() {
		return iconResourceString;
	}

	public void setIconResourceString(String iconResourceString) {
		this.iconResourceString = iconResourceString;
	}
}
