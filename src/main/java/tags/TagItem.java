package tags;

/**
 * A tag the reply can hold: the name the chooser shows and the text it inserts.
 */
public class TagItem {

    private String name;
    private String value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
