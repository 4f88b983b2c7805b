/*
 * Holds one card's fields for search, with a setter and a getter for each field. Every String
 * getter except getName returns an empty string in place of null, so callers can use those values
 * directly. toString returns the name and gives null when no name is set.
 */
package app.model;

public class SearchCard {
    public long id;
    public int groupId;
    /**
     * An int here, while SearchResult stores card ids as long, so moving an id between them needs
     * a narrowing cast.
     */
    public int cardId;
    public String name;
    public String title;
    public String organization;
    public String officePosition;
    public String address;
    public String note;
    public String email;
    public String phone;
    public String fax;
    public String website;
    public String mobile;
    public String tag;
    /**
     * A short, so set values must fit in the range from -32768 to 32767.
     */
    public short rank;

    //<editor-fold defaultstate="collapsed" desc="Setters">
    public void setId(long id) {
        this.id = id;
    }

    public void setGroupId(int id) {
        this.groupId = id;
    }

    public void setCardId(int id) {
        this.cardId = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRank(short rank) {
        this.rank = rank;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setOrganization(String organization) {
        this.organization = organization;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setOfficePosition(String officePosition) {
        this.officePosition = officePosition;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setFax(String fax) {
        this.fax = fax;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="Getters">
    public long getId() {
        return this.id;
    }

    public int getGroupId() {
        return this.groupId;
    }

    public int getCardId() {
        return this.cardId;
    }

    public String getName() {
        // Unlike the other String getters, this one can return null.
        return this.name;
    }

    public short getRank() {
        return this.rank;
    }

    public String getTitle() {
        return title == null ? "" : title;
    }

    public String getOrganization() {
        return this.organization == null ? "" : organization;
    }

    public String getAddress() {
        return this.address == null ? "" : address;
    }

    public String getEmail() {
        return this.email == null ? "" : email;
    }

    public String getPhone() {
        return this.phone == null ? "" : phone;
    }

    public String getOfficePosition() {
        return this.officePosition == null ? "" : officePosition;
    }

    public String getNote() {
        return this.note == null ? "" : note;
    }

    public String getFax() {
        return this.fax == null ? "" : fax;
    }

    public String getWebsite() {
        return this.website == null ? "" : website;
    }

    public String getMobile() {
        return this.mobile == null ? "" : mobile;
    }

    public String getTag() {
        return this.tag == null ? "" : tag;
    }
    @Override
    public String toString() {
        // Returns null when no name was set, so a UI that prints this object may show "null".
        return this.name;
    }
    //</editor-fold>
}
