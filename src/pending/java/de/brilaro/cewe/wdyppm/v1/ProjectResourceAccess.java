package de.brilaro.cewe.wdyppm.v1;

public interface ProjectResourceAccess {
}
