/*
 * Tests that RestAdapter fills each route from the call's context, query and body, using real
 * repositories joined to adapters that point at a StubServer started anew for each test. join
 * gives every repository its own adapter, the repository's contract and an optional interceptor
 * list. The test first registers a tenant client with no interceptors to obtain an access token,
 * and then sends that token on every later request through an interceptor. It then checks a GET
 * filter, a path id taken from context, and a query value together with a JSON body, and finally
 * reads the server's stored orders to confirm the change.
 */
package com.elderen.android.sdk.core.network;

import android.app.Application;

import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmPartner;
import com.elderen.android.natiwator.sdk.core.models.catalogs.OrmTenantClient;
import com.elderen.android.natiwator.sdk.core.models.documents.OrmCustomerOrder;
import com.elderen.android.natiwator.sdk.core.network.repositories.catalogs.PartnerRepository;
import com.elderen.android.natiwator.sdk.core.network.repositories.catalogs.TenantClientRepository;
import com.elderen.android.natiwator.sdk.core.network.repositories.documents.CustomerOrderRepository;
import com.elderen.android.sdk.core.network.repositories.ModelRepository;
import com.elderen.stubserver.StubServer;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.CookieManager;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import okhttp3.Interceptor;
import okhttp3.ResponseBody;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The REST layer against the server stand-in, with the project's repositories joined to their
 * adapters as NatiwatorApp joins them (an adapter per repository, its contract, shared
 * interceptors).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RestAdapterTest {

    private StubServer stub;

    @Before
    public void setUp() throws Exception {
        // A new server for each test keeps the order written by one test out of the next test's
        // data.
        stub = StubServer.start(0);
    }

    @After
    public void tearDown() {
        // The server is stopped after every test, so the next setUp starts from the server's
        // initial state again.
        stub.stop();
    }

    /**
     * Each call builds a separate RestAdapter with its own CookieManager, so joined repositories
     * share no cookies; passing null interceptors is how the unauthenticated registration is
     * joined.
     */
    private <R extends ModelRepository<?>> R join(R repository, List<Interceptor> interceptors) {
        RestAdapter adapter = new RestAdapter(null, stub.getUrl() + "/api/", new CookieManager(), interceptors);
        // The contract is set on the adapter before the adapter is handed to the repository, so
        // the repository never holds an adapter without its routes.
        adapter.setContract(repository.createContract());
        repository.setAdapter(adapter);
        return repository;
    }

    private static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    @Test
    public void callsFillTheirRoutesFromContextQueryAndBody() throws Exception {
        // Registration goes without interceptors because no token exists yet; the reply's
        // accessToken.id becomes the token for every later request.
        TenantClientRepository clients = join(new TenantClientRepository(OrmTenantClient.class, "tenantClients"), null);
        String token = clients.registerTenantClient(json("{\"email\":\"agent@example.ru\"}"))
                .getAsJsonObject("accessToken").get("id").getAsString();
        // OkHttp requests are immutable, so the interceptor builds a copy with the x-access-token
        // header added and proceeds with that copy.
        List<Interceptor> interceptors = Collections.singletonList(
                chain -> chain.proceed(chain.request().newBuilder().addHeader("x-access-token", token).build()));

        // the sync's GET {"filter": ...} reaches the server's filter, non-ASCII values included
        PartnerRepository partners = join(new PartnerRepository(OrmPartner.class, "partners"), interceptors);
        JsonArray found;
        // The null context means this route takes nothing from context; try-with-resources closes
        // the response body once string() has read it.
        try (ResponseBody body = partners.invokeStaticMethod("all", null, json("{\"filter\":{\"where\":{\"lastName\":\"Петров\"}}}"))) {
            found = JsonParser.parseString(body.string()).getAsJsonArray();
        }
        // One match is expected only if the server received the Cyrillic last name intact and
        // applied the filter.
        assertEquals(1, found.size());
        String id = found.get(0).getAsJsonObject().get("id").getAsString();

        // ":id" comes from the context
        JsonObject partner = partners.invokeStaticMethod("findById", json("{\"id\":\"" + id + "\"}"), (JsonElement) null, new Adapter.JsonObjectResponseHandler());
        // The id came from the filtered list, so the matching ITN shows the ":id" route reached
        // that same partner.
        assertEquals("500100732259", partner.get("itn").getAsString());

        // "?mode=:mode" from the context, the document as the JSON body
        CustomerOrderRepository orders = join(new CustomerOrderRepository(OrmCustomerOrder.class, "customerOrders"), interceptors);
        // A random id makes the order new to the server, so the later search in stub.list cannot
        // match an order that was already there.
        String orderId = UUID.randomUUID().toString();
        // The document is sent with posted false, so a true value in the reply can only come from
        // the server applying makePosted.
        JsonObject reply = orders.invokeStaticMethod("makePosted", json("{\"mode\":\"post\"}"),
                json("{\"id\":\"" + orderId + "\",\"posted\":false}"), new Adapter.JsonObjectResponseHandler());
        assertTrue(reply.get("posted").getAsBoolean());
        // Reading the server's own store shows that the posted order was stored, not just echoed
        // back in the reply.
        assertTrue(stub.list("customerOrders").stream()
                .anyMatch(order -> orderId.equals(order.get("id").getAsString()) && order.get("posted").getAsBoolean()));
    }
}
