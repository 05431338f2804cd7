package de.brilaro.cewe.wdyppm.v1;

public class HtmlTextEditorPPM {
}
