package dataobjects;

/**
 * One row of TAG_TABLE. The colour is a "#AARRGGBB" string (see MiscMethods.formatColor).
 */
public class TagObject {
    private long id;
    private String name;
    private String color;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }
}
