package com.dornetix.cda.Models;

/**
 * One FAQ entry: a conversation message and the message that answers it.
 */
public class QuestionAnswer {
    public String question;
    public String answer;

    public QuestionAnswer(String question, String answer) {
        this.question = question;
        this.answer = answer;
    }
}
