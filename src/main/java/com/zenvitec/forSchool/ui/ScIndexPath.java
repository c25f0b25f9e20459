/*
 * A mutable pair of public row and section indices.
 */
package com.zenvitec.forSchool.ui;

public class ScIndexPath {
    public int row;
    public int section;

    public ScIndexPath(int row, int section) {
        this.row = row;
        this.section = section;
    }
}
