/*
 * Plain mutable holder with no logic of its own: category, desc and tips fill a question row, and
 * priority decides in QuestionAdapter whether that row starts checked. Detail is overwritten by
 * the row's text watcher on each edit.
 */
package co.mellevel.lib.fb.other;

/**
 * One feedback category of the config "feedback_questions.json"; detail is what the user types.
 */
public class QuestionBean {
    private String category;
    private String desc;
    /**
     * 9 or more makes QuestionAdapter preselect the row.
     */
    private int priority;
    private String tips;
    private String detail;

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getTips() {
        return tips;
    }

    public void setTips(String tips) {
        this.tips = tips;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }
}
