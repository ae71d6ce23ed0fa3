package net.mitazo.butterflies.india.model;

/**
 * A menu entry: its icon, title, layout size, and what it opens when chosen.
 */
public class MenuItem2 {
	/**
	 * The image used for the menu item
	 */
	private int iconRes;
	private Size size;
	/**
	 * The title string resource used for the menu item
	 */
	private int titleRes;
	private Target target;
	private int count;
	private boolean finishOnLaunch;
	private Class<?> targetClass;
	private String url;
	private int requestCode;
	private int extra;

	public MenuItem2() {
	}

	/**
	 * The shorter constructors default size to REGULAR and extra to 0.
	 */
	public MenuItem2(int iconRes, int titleRes, int count, boolean finishOnLaunch, int requestCode, Target target, Class<?> targetClass, String url) {
		this(iconRes, Size.REGULAR, titleRes, count, finishOnLaunch, requestCode, target, targetClass, url);
	}

	public MenuItem2(int iconRes, int titleRes, int count, boolean finishOnLaunch, int requestCode, Target target, Class<?> targetClass, String url, int extra) {
		this(iconRes, Size.REGULAR, titleRes, count, finishOnLaunch, requestCode, target, targetClass, url, extra);
	}

	public MenuItem2(int iconRes, Size size, int titleRes, int count, boolean finishOnLaunch, int requestCode, Target target, Class<?> targetClass, String url) {
		this(iconRes, size, titleRes, count, finishOnLaunch, requestCode, target, targetClass, url, 0);
	}

	public MenuItem2(int iconRes, Size size, int titleRes, int count, boolean finishOnLaunch, int requestCode, Target target, Class<?> targetClass, String url, int extra) {
		this.iconRes = iconRes;
		this.size = size;
		this.titleRes = titleRes;
		this.target = target;
		// ACTIVITY, EXTERNAL and BROWSER targets always get count 0 and always finish on
		// launch, whatever was passed. The passed values apply only to FRAGMENT, CALLBACK_ACTIVITY
		// and PARENT.
		this.count = (target == Target.ACTIVITY || target == Target.EXTERNAL || target == Target.BROWSER) ? 0 : count;
		this.finishOnLaunch = target == Target.ACTIVITY || target == Target.EXTERNAL || target == Target.BROWSER ? true : finishOnLaunch;
		this.requestCode = requestCode;
		this.targetClass = targetClass;
		this.url = url;
		this.extra = extra;
	}

	public int getIconRes() {
		return iconRes;
	}

	public Size getSize() {
		return size;
	}

	public int getCount() {
		return count;
	}

	public String getUrl() {
		return url;
	}

	public int getExtra() {
		return extra;
	}

	public int getRequestCode() {
		return requestCode;
	}

	public Class<?> getTargetClass() {
		return targetClass;
	}

	public int getTitleRes() {
		return titleRes;
	}

	public Target getTarget() {
		return target;
	}

	public boolean isFinishOnLaunch() {
		return finishOnLaunch;
	}

	/**
	 * Can set a count after construction, including for targets forced to 0 above.
	 */
	public void setCount(int count) {
		this.count = count;
	}

	public enum Target {
		FRAGMENT, ACTIVITY, CALLBACK_ACTIVITY, EXTERNAL, PARENT, BROWSER
	}

	public enum Size {
		LARGE, REGULAR, SMALL
	}
}
