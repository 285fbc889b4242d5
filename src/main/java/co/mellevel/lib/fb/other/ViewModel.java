/*
 * Wraps an optional bean with a row type and a checked flag; the type and bean are fixed at
 * construction, while the flag changes as rows are checked.
 */
package co.mellevel.lib.fb.other;

/**
 * One row of the feedback list: type 0 header, 1 question (with its bean), 2 footer. Only
 * question rows can be checked, so header and footer never report checked.
 */
public class ViewModel<T> {
    public static final int TYPE_HEADER = 0;
    public static final int TYPE_QUESTION = 1;
    public static final int TYPE_FOOTER = 2;

    private int type;
    private T bean;
    private boolean checked;

    public ViewModel(int type) {
        // Header and footer rows use this form, so their getBean returns null.
        this(type, null);
    }

    public ViewModel(int type, T bean) {
        this.type = type;
        this.bean = bean;
    }

    public int getType() {
        return type;
    }

    public T getBean() {
        return bean;
    }

    public boolean isChecked() {
        return checked && type == TYPE_QUESTION;
    }

    public void setChecked(boolean checked) {
        // Stored for any type; isChecked applies the type rule when the flag is read.
        this.checked = checked;
    }
}
