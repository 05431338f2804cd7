package de.brilaro.cewe.wdyppm.v1.border;

public class BorderColorStroke {
}
