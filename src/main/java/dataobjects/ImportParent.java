/*
 * Pairs a header string with a list of ImportObject children so an expandable RecyclerView adapter
 * can show them as one collapsible group.
 */
package dataobjects;

import com.bignerdranch.expandablerecyclerview.Model.ParentListItem;

import java.util.List;

public class ImportParent implements ParentListItem{
    private String header;
    private List<ImportObject> mChildrenList;

    public ImportParent(String header){
        this.header = header;
    }

    public String getHeader() {
        return header;
    }

    public void setmChildrenList(List<ImportObject> aChildrenList){
        mChildrenList = aChildrenList;
    }

    @Override
    public List<?> getChildItemList() {
        // Null until setmChildrenList runs; the stored list itself is returned.
        return mChildrenList;
    }

    @Override
    public boolean isInitiallyExpanded() {
        return false;
    }
}
