/*
 * Project kind "cwcases": it loads its model by reading project.ppm from the project's data source
 * and unmarshalling the XML root into a ProjectDocumentCase. A new project is built by initEmpty,
 * which lets CaseEditor lay out the model, installs it, then saves it along with the project name
 * and article index. Order-text conversion and production come from the OrderTxT classes, and a
 * CaseOrderTxtGenerator is handed out when an order-text model generator is requested. The article
 * list comes from the model and holds at most one id.
 */
package de.brilaro.cewe.cases;

import de.brilaro.cewe.cart.XTCIConverter;
import de.brilaro.cewe.cart.XTCIPostprocessor;
import de.brilaro.cewe.cart.XTCIProducer;
import de.brilaro.cewe.ordertxt.OrderTxTConverter;
import de.brilaro.cewe.ordertxt.OrderTxTModelGenerator;
import de.brilaro.cewe.ordertxt.OrderTxTProducer;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.project.CWProjectIndex;
import de.brilaro.cewe.project.CWProjectPPM;
import de.brilaro.cewe.project.DTArticles;
import de.brilaro.cewe.wci.Product;
import de.brilaro.cewe.wci.ProductInfo;
import de.brilaro.cewe.wci.VariantData;
import de.brilaro.projectmanager.Migration;
import de.brilaro.projectmanager.Scrapers;
import de.brilaro.xml.serializer.reflection.XMLHelper;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;

import std.None;
import std.Optional;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.Path;

public class CWProjectCase extends CWProjectPPM<ProjectDocumentCase> {
    public static final String ID = "cwcases";
    private static final String PROJECT_FILE = "project.ppm";

    @Override
    protected Optional<ProjectDocumentCase> parseModel(DataSourceTransaction tx) {
        try {
            // The read callback turns any exception from XML loading into a DSErr, so a parse
            // failure travels inside the Result instead of being thrown.
            Result<Document, DSErr> res = DS.read(tx, Path.create(PROJECT_FILE), in1 -> {
                try {
                    return Result.ok(XMLHelper.load(in1));
                } catch (Exception e) {
                    return Result.err(DSErr.auto(e));
                }
            });
            // Any throwable raised from here on, by the result check or by unmarshalling, is
            // caught below, so a missing or malformed project.ppm yields an empty Optional instead
            // of an exception.
            res.assertOk();
            return Optional.some((new XMLUnmarshaller()).unmarshal(res.get().getDocumentElement(), ProjectDocumentCase.class));
        } catch (Throwable ignored) {
            return Optional.none();
        }
    }

    @Override
    protected List<Migration> getProjectMigrations() {
        // No migrations exist for this kind; a fresh mutable list is returned on each call.
        return new ArrayList<>();
    }


    @Override
    public XTCIConverter createXTCIConverter() {
        return new OrderTxTConverter();
    }

    @Override
    public XTCIProducer createXTCIProducer() {
        return new OrderTxTProducer();
    }

    @Override
    public <E> Optional<E> getAbstraction(Class<E> aClass) {

        if (aClass.equals(OrderTxTModelGenerator.class) ||
                aClass.equals(CaseOrderTxtGenerator.class)) {
            // A new generator bound to this project is built on each request; every other class
            // yields none.
            return Optional.some((E) new CaseOrderTxtGenerator(this));
        }


        return Optional.none();
    }

    @Override
    public List<Integer> getArticleIds() {
        ArrayList<Integer> ids = new ArrayList<>();
        // Without a loaded model the list stays empty, otherwise it holds the model's single
        // article id.
        if (getModel().isPresent()) {
            ids.add(getModel().get().getArticleIdAsInt());
        }

        return ids;
    }


    @Override
    public Class<ProjectDocumentCase> getProjectModelType() {
        return ProjectDocumentCase.class;
    }

    protected DTArticles getDTArticles() {
        // Needs a loaded model: with an empty id list, get(0) throws IndexOutOfBoundsException.
        return new DTArticles(DTArticles.CWArticles.create("" + getArticleIds().get(0)));
    }

    public ProjectDocumentCase initEmpty(int articleId, String description,
                                         String deviceMarketingName, VariantData variantData, ProductInfo productInfo,
                                         Product.Variant variant, String model, String supplier, String caseDescription
    )
            throws CaseEditor.EditorException {

        // Validation and layout failures surface here as EditorException, before the project's
        // model is touched.
        CaseEditor caseEditor = CaseEditor.create(articleId, deviceMarketingName, variantData, productInfo, variant, model, supplier, caseDescription);
        setModel(caseEditor.getModel());
        // The new model is installed before saving; the extra step writes the description as
        // project name, then the article index, and stops at the first error.
        Result<None, DSErr> res = save(CWProject.SafeKind.Maintenance, transaction -> {
            Result<None, DSErr> ret = Scrapers.writeProjectName(transaction, description);
            if (ret.hasErr()) {
                return ret;
            }

            return CWProjectIndex.writeProjectArticles(transaction, getDTArticles());
        });

        if (res.hasErr()) {
            // On a failed save the model is reset to null, so the project does not keep a model
            // that was never stored.
            setModel(null);
            throw new CaseEditor.EditorException(res.getErr().asException());
        }

        return caseEditor.getModel();
    }

    @Override
    public XTCIPostprocessor createXTCIPostprocessor() {
        return null;
    }

    @Override
    public String getProjectModelKind() {
        return ID;
    }
}
