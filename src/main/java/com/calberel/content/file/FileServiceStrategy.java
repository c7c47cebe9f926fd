/*
 * Contract for reading, writing and deleting the file behind an object.
 */
package com.calberel.content.file;

public interface FileServiceStrategy {
	
    public Object retrieve(final Object obj);

    public boolean persist(final Object obj);

    public boolean delete(final Object obj);
}
