package com.melvatia.model;

/**
 * One question and answer read from faq_list/<language>.
 */
public class FAQListM {

    String question;

    String answer;

    /**
     * Leaves both fields null, for DataSnapshot.getValue and the setters.
     */
    public FAQListM() {

    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }
}
