/*
 * Exposes one stored value in several forms: as a raw object, as short or long text, as a date, or
 * as a number.
 */
package com.calberel.content;

import java.math.BigDecimal;
import java.util.Date;

public interface ContentValueHolder {

    public Object getValue();
    
    public String getValueTextShort();

    public String getValueTextLong();
    
    public Date getValueDate();

    public BigDecimal getValueNumber();

}
