/*
 * Fixed set of eight categories with numeric ids 1 to 8, plus a lookup from id back to category.
 */
package com.wellalin.lezhi.constant;

/**
 * 热门文章分类，id即popList的cid和文章的category
 */
public enum Category {
	TECH(1), ENTERTAINMENT(2), LADY(3), SPORTS(4), CULTURE(5), NEWS(6), FINANCE(7), LIFE(8);

	private final int categoryId;

	private Category(int categoryId) {
		this.categoryId = categoryId;
	}

	public int getCategoryId() {
		return categoryId;
	}

	/**
	 * 未知id（包括-1）返回TECH
	 */
	public static Category getArticleCategoryById(int id) {
		// Linear scan over all values. Any id without a match falls back to TECH, so callers never
		// receive null.
		for (Category c : values()) {
			if (c.categoryId == id) {
				return c;
			}
		}
		return TECH;
	}
}
