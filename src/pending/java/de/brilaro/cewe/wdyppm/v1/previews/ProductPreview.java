package de.brilaro.cewe.wdyppm.v1.previews;

public class ProductPreview {
}
