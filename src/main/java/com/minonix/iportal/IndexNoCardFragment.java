/*
 * Home page without cards: the constructor clears withCards before onCreateView reads it.
 */
package com.minonix.iportal;

/**
 * 无卡片的首页：只显示首页应用
 */
public class IndexNoCardFragment extends IndexFragment {

	public IndexNoCardFragment() {
		withCards = false;
	}

	public static IndexNoCardFragment newInstance() {
		return new IndexNoCardFragment();
	}
}
