// Stand-in for BRVAH 2.x's MultiItemEntity (com.chad.library.adapter.base.entity), written from the
// app's callers: an item that tells a multi-type list which view type it is.
package com.chad.library.adapter.base.entity;

public interface MultiItemEntity {
    int getItemType();
}
