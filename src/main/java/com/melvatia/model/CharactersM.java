package com.melvatia.model;

/**
 * One entry of the index list beside a contact picker.
 */
public class CharactersM {

    String character;

    public CharactersM(String character) {
        this.character = character;
    }

    public String getCharacter() {
        return character;
    }
}
