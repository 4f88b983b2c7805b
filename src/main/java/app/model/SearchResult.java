/*
 * Holds one search match as a group id, a card id and a text value; each setter returns this, so a
 * row can be filled in a single chained expression.
 */
package app.model;

public class SearchResult {
    public int groupId;
    public long cardId;    //card id
    public String value;

    public SearchResult setValue(String value) {
        this.value = value;
        return this;
    }

    public String getValue() {
        return this.value;
    }

    public int getGroupId() {
        return groupId;
    }

    public long getCardId() {
        return cardId;
    }

    public SearchResult setCardId(long id) {
        this.cardId = id;
        return this;
    }

    public SearchResult setGroupId(int no) {
        this.groupId = no;
        return this;
    }
}
