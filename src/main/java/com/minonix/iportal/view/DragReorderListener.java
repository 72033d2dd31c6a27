package com.minonix.iportal.view;

/**
 * Told by the drag-sort grids when a cell is tapped, since the drag handling takes the touches a
 * plain item click listener would get.
 */
public interface DragReorderListener {

	/**
	 * Called with the position of the tapped cell.
	 */
	void onItemClicked(int position);
}
