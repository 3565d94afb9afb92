package dataobjects;

import com.bignerdranch.expandablerecyclerview.Model.ParentListItem;

import java.util.List;

/**
 * Header row of the review tab's expandable list; its children are the VerseObjects due under
 * that header.
 */
public class TabTwoParent implements ParentListItem {
    private String header;
    private List<VerseObject> mChildrenList;

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public void setChildrenList(List<VerseObject> aChildrenList) {
        mChildrenList = aChildrenList;
    }

    @Override
    public List<?> getChildItemList() {
        return mChildrenList;
    }

    /**
     * Every group starts expanded.
     */
    @Override
    public boolean isInitiallyExpanded() {
        return true;
    }
}
