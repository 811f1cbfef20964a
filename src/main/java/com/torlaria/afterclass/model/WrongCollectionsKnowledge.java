/*
 * Groups a list of knowledge entries with a list of wrong questions. The constructor creates both
 * lists empty, so the getters return non-null lists that callers can add to directly until a
 * setter replaces one, possibly with null.
 */
package com.torlaria.afterclass.model;

import java.util.ArrayList;

public class WrongCollectionsKnowledge {
	private ArrayList<KnowledgeInfo> allKnowledges;
	private ArrayList<NewKQuestions> allWrongQuestion;
	public WrongCollectionsKnowledge(){
		allKnowledges=new ArrayList<KnowledgeInfo>();
		allWrongQuestion=new ArrayList<NewKQuestions>();
	}
	public ArrayList<KnowledgeInfo> getAllKnowledges() {
		return allKnowledges;
	}
	public void setAllKnowledges(ArrayList<KnowledgeInfo> allKnowledges) {
		this.allKnowledges = allKnowledges;
	}
	public ArrayList<NewKQuestions> getAllWrongQuestion() {
		return allWrongQuestion;
	}
	public void setAllWrongQuestion(ArrayList<NewKQuestions> allWrongQuestion) {
		this.allWrongQuestion = allWrongQuestion;
	}
	
}
