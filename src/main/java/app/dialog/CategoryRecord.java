/*
 * Holds one category's fields and writes them out as a single cat XML element. The fields are set
 * either one at a time or all at once through assign, so one instance can be reused for every row
 * of a category query. writeXml writes nothing and returns false when the record lacks a valid id
 * or title.
 */
package app.dialog;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

public class CategoryRecord implements Record {
    protected long catId;
    protected String title;
    protected long createDate;
    protected long fixDate;
    protected long attribute;
    protected String idString;
    public CategoryRecord() {
        // A catId of -1 marks the record as unset, so writeXml rejects it until a real id of zero
        // or more is assigned.
        catId=-1L;
        title=null;
        createDate=0L;
        fixDate=0L;
        attribute=0L;
        idString=null;
    }
    public boolean writeXml(XmlSerializer serializer) throws IOException {
        // Both checks run before any tag is started, so a rejected record leaves the serializer
        // exactly as it was.
        if(catId<0L) return false;
        if(title==null || title.length()==0) return false;
        serializer.startTag("","cat");
        serializer.startTag("","_id");
        serializer.text(Long.toString(catId));
        serializer.endTag("","_id");
        serializer.startTag("","title");
        serializer.text(title);
        serializer.endTag("","title");
        // A date of zero or less counts as absent and its element is left out, while attribute
        // below is written even when it is 0.
        if( createDate>0){
            serializer.startTag("","create_date");
            serializer.text(Long.toString(createDate));
            serializer.endTag("","create_date");
        }
        if( fixDate>0){
            serializer.startTag("","fix_date");
            serializer.text(Long.toString(fixDate));
            serializer.endTag("","fix_date");
        }
        serializer.startTag("","attribute");
        serializer.text(Long.toString(attribute));
        serializer.endTag("","attribute");
        // A null or empty id string leaves the id element out entirely.
        if( idString!=null && idString.length()>0){
            serializer.startTag("","id");
            serializer.text(idString);
            serializer.endTag("","id");
        }
        serializer.endTag("","cat");
        return true;
    }
    public void setAttribute(long attribute_){
        attribute = attribute_;
    }
    public void setCreateDate(long val_){createDate=val_;}
    public void setFixDate(long val_){fixDate=val_;}
    public void setCatId(long val_){ catId = val_; }
    public void setIdString(String val_){ idString = val_; }
    /**
     * Every field is overwritten here, so nothing from an earlier row survives when the same
     * instance is reused in a loop.
     */
    public void assign(long catId_,String title_,
                       long createDate_,long fixDate_,long attribute_,String idString_){
        catId = catId_;
        title = title_;
        createDate = createDate_; fixDate= fixDate_;
        attribute = attribute_;
        idString = idString_;
    }
    public void setTitle(String str_){ title = str_; }
}
