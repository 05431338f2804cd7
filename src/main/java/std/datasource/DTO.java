package std.datasource;

import java.util.Collections;
import java.util.Map;

import std.Result;
import std.datasource.abstractions.dao.Field;

/**
 * One entry of a data source: the fields its query delivered, keyed by field class. Built by
 * DTOBuilder and not changed afterwards.
 */
public final class DTO {

	private final String mDataSourceId;
	private final Map<Class<? extends Field>, Result<? extends Field, DSErr>> mFields;

	DTO (String dataSourceId, Map<Class<? extends Field>, Result<? extends Field, DSErr>> fields) {
		mDataSourceId = dataSourceId;
		mFields = fields == null ? Collections.emptyMap() : fields;
	}

	public static DTOBuilder define (String dataSourceId) {
		return DTOBuilder.define(dataSourceId);
	}

	public String getDataSourceId () {
		return mDataSourceId;
	}

	Map<Class<? extends Field>, Result<? extends Field, DSErr>> getInternalFields () {
		return mFields;
	}

	/**
	 * The field itself; a field the DTO does not carry gives AbstractionNotAvailable.
	 */
	@SuppressWarnings("unchecked")
	public <F extends Field> Result<F, DSErr> getAbstraction (Class<F> field) {
		Result<? extends Field, DSErr> r = mFields.get(field);
		if (r == null) return Result.err(DSErr.invalidAbstraction(field));
		return (Result<F, DSErr>) r;
	}

	/**
	 * The value of the field.
	 */
	public <V, F extends Field<V>> Result<V, DSErr> get (Class<F> field) {
		return getAbstraction(field).map(Field::getValue);
	}

	/**
	 * The value of the field, or fallback if the DTO does not carry it.
	 */
	public <V, F extends Field<V>> V get (Class<F> field, V fallback) {
		Result<V, DSErr> r = get(field);
		return r.isOk() ? r.get() : fallback;
	}

	@Override
	public String toString () {
		StringBuilder sb = new StringBuilder("DTO{").append(mDataSourceId);
		for (Map.Entry<Class<? extends Field>, Result<? extends Field, DSErr>> e : mFields.entrySet()) {
			sb.append(", ").append(e.getKey().getSimpleName()).append('=');
			sb.append(e.getValue().isOk() ? e.getValue().get().getValue() : e.getValue().getErr());
		}
		return sb.append('}').toString();
	}
}
