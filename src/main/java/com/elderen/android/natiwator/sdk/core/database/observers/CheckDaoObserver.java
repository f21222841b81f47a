/*
 * Observes check document lifecycle events. Only the before-post hook does anything: it stamps a
 * closing time on closed checks that lack one. Every other create, update, id-change, delete,
 * unpost and write hook is empty.
 */
package com.elderen.android.natiwator.sdk.core.database.observers;

import androidx.annotation.NonNull;

import com.elderen.android.natiwator.sdk.core.models.documents.OrmCheck;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmCheckStatus;
import com.elderen.android.sdk.core.database.dao.core.DocumentDao;

import java.sql.SQLException;
import java.util.UUID;

import org.joda.time.DateTime;

/** Внутренний класс {@link CheckDaoObserver} выполняет отлов событий жизненноого цикла документа. */
public class CheckDaoObserver implements DocumentDao.OrmDocumentObserver<OrmCheck> {

	/**
	 * The create, update, id-change and delete hooks take no action for checks.
	 */
	@Override
	public void beforeCreate(@NonNull OrmCheck document) { }

	@Override
	public void afterCreate(@NonNull OrmCheck document) { }

	@Override
	public void beforeUpdate(@NonNull OrmCheck document) { }

	@Override
	public void afterUpdate(@NonNull OrmCheck document) { }

	@Override
	public void beforeUpdateId(@NonNull OrmCheck document, @NonNull UUID newId) { }

	@Override
	public void afterUpdateId(@NonNull OrmCheck document, @NonNull UUID oldId) { }

	@Override
	public void beforeDelete(@NonNull OrmCheck document) throws SQLException { }

	@Override
	public void afterDelete(@NonNull OrmCheck document) throws SQLException { }

	@Override
	public void beforeMakePost(@NonNull OrmCheck document) throws SQLException
	{
		// This sets the time only when the status is Closed and closedAt is still null. Reposting
		// a check that already has a closing time keeps that time, and a check with any other
		// status keeps closedAt as it is. DateTime.now() uses the default time zone.
		if (document.getStatus() == OrmCheckStatus.Closed && document.getClosedAt() == null) {
			document.setClosedAt(DateTime.now());
		}
	}

	@Override
	public void afterMakePost(@NonNull OrmCheck document) throws SQLException { }

	@Override
	public void beforeMakeUnpost(@NonNull OrmCheck document) throws SQLException { }

	@Override
	public void afterMakeUnpost(@NonNull OrmCheck document) { }

	@Override
	public void beforeMakeWrite(@NonNull OrmCheck document) throws SQLException { }

	@Override
	public void afterMakeWrite(@NonNull OrmCheck document) { }
}
