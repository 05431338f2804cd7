/*
 * Gathers Field values keyed by their class and turns them into a DTO for one data source id;
 * define starts or seeds a builder, put and putAll add entries, and create hands the map over.
 */
package std.datasource;

import java.util.IdentityHashMap;
import java.util.Map;

import std.Result;
import std.datasource.abstractions.dao.Field;

public class DTOBuilder {
        /**
         * Compared by Class identity, so a repeated class replaces its entry; null until first
         * filled.
         */
        private Map<Class<? extends Field>, Result<? extends Field, DSErr>> mTypes;
        private final String mId;

        private DTOBuilder(String id) {
            mId = id;
        }

        public static DTOBuilder define(String dataSourceId){
            return new DTOBuilder(dataSourceId);
        }

        public static DTOBuilder define(DTO dto) {
            DTOBuilder b = new DTOBuilder(dto.getDataSourceId());
            b.ensureMap();
            b.mTypes.putAll(dto.getInternalFields());
            return b;
        }

        private void ensureMap(){
            if (mTypes==null){
                mTypes = new IdentityHashMap<>();
            }
        }

        public <T extends Field> DTOBuilder put(Class<T> clazz, T value) {
            ensureMap();
            if (value == null) {
                mTypes.put(clazz, Result.err(DSErr.invalidAbstraction(clazz)));
            } else {
                mTypes.put(clazz, Result.ok(value));
            }
            return this;
        }

        public <T extends Field> DTOBuilder putAll(DTO dto) {
            ensureMap();
            mTypes.putAll(dto.getInternalFields());
            return this;
        }

        public DTO create() {
            // The DTO receives this very map; clearing the field makes a later put start a new one
            // rather than alter the built DTO.
            DTO dto = new DTO(mId, mTypes);
            mTypes=null;
            return dto;
        }
    }
