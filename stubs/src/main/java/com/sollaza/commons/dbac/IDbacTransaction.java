package com.sollaza.commons.dbac;

import com.sollaza.commons.exception.DbAccessException;

/**
 * Stand-in for the platform's transaction handle, returned by CommonDatabaseAccess.beginTransaction.
 */
public interface IDbacTransaction {
	void commit() throws DbAccessException;

	void rollback();
}
