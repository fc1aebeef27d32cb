/*
 * Stand-in for the native remote-desktop core (librustdesk.so): not the real core, which is a host
 * program and is not rebuilt. It has only the functions that RustDeskCore calls and plays the core's
 * part for the app's own code: it keeps its options, reports itself online once it has been
 * initialised, given its fixed device id and an ID server, gives a temporary password, and holds
 * client connections that wait for the local user's answer. No network, no screen capture.
 *
 * Results are posted through the stored callback, synchronously, as a two-element array
 * [status 0, value] of Dart_CObject-shaped values. A pending client is added with the option
 * "stub-client" = "<peer id>:<name>"; clients are listed as JSON
 * [{"id":1,"peer_id":"...","name":"...","authorized":false}], and the connection status as
 * {"status_num":1}: 1 online, 0 registering (no "custom-rendezvous-server"), -1 not started or
 * stopped ("stop-service" = "Y").
 */
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

typedef struct Obj {
    int32_t type; /* 0 null, 2 int32, 5 string, 6 array */
    union {
        int32_t i32;
        const char *s;
        struct { intptr_t length; struct Obj **values; } a;
    } __attribute__((aligned(8))) v;
} Obj;

typedef struct { uint8_t *ptr; int32_t len; } List;

static int8_t (*post)(int64_t, Obj *);

#define MAX_OPTIONS 32
#define MAX_CLIENTS 8
static char keys[MAX_OPTIONS][64], values[MAX_OPTIONS][256];
static int option_count, initialized;
static char device_id[32], password[16];
static struct { int id, authorized; char peer[64], name[64]; } clients[MAX_CLIENTS];
static int client_count, next_connection = 1;

static void reply_port(int64_t port, Obj *value) {
    Obj status = { .type = 2, .v.i32 = 0 };
    Obj *items[2] = { &status, value };
    Obj envelope = { .type = 6, .v.a = { 2, items } };
    if (post) post(port, &envelope);
}

static void reply_null(int64_t port) { Obj nothing = { .type = 0 }; reply_port(port, &nothing); }

static void reply_string(int64_t port, const char *text) {
    Obj value = { .type = 5, .v.s = text };
    reply_port(port, &value);
}

/* Takes over a list made by new_uint_8_list_0 and returns its text; the caller frees it. */
static char *take(List *list) {
    char *text = calloc(1, list->len + 1);
    memcpy(text, list->ptr, list->len);
    free(list->ptr);
    free(list);
    return text;
}

static const char *option(const char *key) {
    for (int i = 0; i < option_count; i++) if (!strcmp(keys[i], key)) return values[i];
    return "";
}

static void new_password(void) {
    static const char digits[] = "abcdefghjkmnpqrstuvwxyz23456789";
    for (int i = 0; i < 8; i++) password[i] = digits[rand() % (sizeof digits - 1)];
    password[8] = 0;
}

int32_t dms_fixed_identity_policy_version(void) { return 1; }

void store_dart_post_cobject(int8_t (*callback)(int64_t, Obj *)) { post = callback; }

List *new_uint_8_list_0(int32_t len) {
    List *list = malloc(sizeof *list);
    list->ptr = malloc(len > 0 ? len : 1);
    list->len = len;
    return list;
}

void wire_main_init(int64_t port, List *app_dir, List *custom_client_config) {
    free(take(app_dir));
    free(take(custom_client_config));
    if (!initialized) { srand((unsigned) time(NULL)); new_password(); }
    initialized = 1;
    reply_null(port);
}

int32_t dms_bind_fixed_device_id(const char *id) {
    if (!id || !*id || strlen(id) >= sizeof device_id) return 0;
    strcpy(device_id, id);
    return 1;
}

void wire_main_get_my_id(int64_t port) { reply_string(port, device_id); }

void wire_main_get_connect_status(int64_t port) {
    int status = -1;
    if (initialized && *device_id && strcmp(option("stop-service"), "Y"))
        status = *option("custom-rendezvous-server") ? 1 : 0;
    char text[32];
    snprintf(text, sizeof text, "{\"status_num\":%d}", status);
    reply_string(port, text);
}

void wire_main_get_option(int64_t port, List *key) {
    char *name = take(key);
    reply_string(port, option(name));
    free(name);
}

void wire_main_set_option(int64_t port, List *key, List *value) {
    char *name = take(key), *text = take(value);
    if (!strcmp(name, "stub-client") && client_count < MAX_CLIENTS) {
        char *colon = strchr(text, ':');
        if (colon) *colon = 0;
        clients[client_count].id = next_connection++;
        clients[client_count].authorized = 0;
        snprintf(clients[client_count].peer, sizeof clients[0].peer, "%s", text);
        snprintf(clients[client_count].name, sizeof clients[0].name, "%s", colon ? colon + 1 : "");
        client_count++;
    } else {
        int i = 0;
        while (i < option_count && strcmp(keys[i], name)) i++;
        if (i < MAX_OPTIONS) {
            snprintf(keys[i], sizeof keys[i], "%s", name);
            snprintf(values[i], sizeof values[i], "%s", text);
            if (i == option_count) option_count++;
        }
    }
    free(name);
    free(text);
    reply_null(port);
}

void wire_cm_get_clients_state(int64_t port) {
    char text[MAX_CLIENTS * 192 + 2] = "[";
    for (int i = 0; i < client_count; i++) {
        size_t used = strlen(text);
        snprintf(text + used, sizeof text - used,
                 "%s{\"id\":%d,\"peer_id\":\"%s\",\"name\":\"%s\",\"authorized\":%s}",
                 i ? "," : "", clients[i].id, clients[i].peer, clients[i].name,
                 clients[i].authorized ? "true" : "false");
    }
    strcat(text, "]");
    reply_string(port, text);
}

static void remove_client(int32_t conn_id) {
    for (int i = 0; i < client_count; i++) {
        if (clients[i].id != conn_id) continue;
        clients[i] = clients[--client_count];
        return;
    }
}

void wire_cm_login_res(int64_t port, int32_t conn_id, int8_t accept) {
    for (int i = 0; i < client_count; i++) if (clients[i].id == conn_id) clients[i].authorized = 1;
    if (!accept) remove_client(conn_id);
    reply_null(port);
}

void wire_cm_close_connection(int64_t port, int32_t conn_id) {
    remove_client(conn_id);
    reply_null(port);
}

void wire_main_get_temporary_password(int64_t port) { reply_string(port, password); }

void wire_main_update_temporary_password(int64_t port) {
    new_password();
    reply_null(port);
}
