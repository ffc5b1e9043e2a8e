// Native side of com.dalrilio.viz.xpath.XPath: documents parsed by pugixml, queried with XPath 1.0.
// A document handle is a pointer to a heap pugi::xml_document.
#include <jni.h>
#include <pugixml.hpp>
#include <cstdlib>
#include <string>
#include <vector>

static const char* IAE = "java/lang/IllegalArgumentException";

static void fail(JNIEnv* env, const char* cls, const std::string& msg) {
    env->ThrowNew(env->FindClass(cls), msg.c_str());
}

// Java's UTF-16 to UTF-8 (surrogate pairs joined into one code point).
static std::string utf8(JNIEnv* env, jstring s) {
    std::vector<jchar> u(env->GetStringLength(s));
    env->GetStringRegion(s, 0, u.size(), u.data());
    std::wstring w;
    for (size_t i = 0; i < u.size(); ++i) {
        wchar_t c = u[i];
        if (c >= 0xD800 && c < 0xDC00 && i + 1 < u.size() && u[i + 1] >= 0xDC00 && u[i + 1] < 0xE000)
            c = 0x10000 + ((c - 0xD800) << 10) + (u[++i] - 0xDC00);
        w += c;
    }
    return pugi::as_utf8(w);
}

// UTF-8 to a Java string (code points above U+FFFF split into surrogate pairs).
static jstring jstr(JNIEnv* env, const std::string& s) {
    std::vector<jchar> u;
    for (wchar_t c : pugi::as_wide(s)) {
        if (c >= 0x10000) {
            c -= 0x10000;
            u.push_back(0xD800 + (c >> 10));
            u.push_back(0xDC00 + (c & 0x3FF));
        } else {
            u.push_back(c);
        }
    }
    return env->NewString(u.data(), u.size());
}

// Compiles the expression and runs f(document, query); XPath errors become IllegalArgumentException.
template <class R, class F>
static R eval(JNIEnv* env, jlong h, jstring e, F f) {
    if (!h || !e) {
        fail(env, IAE, h ? "no expression" : "no document");
        return R();
    }
    try {
        pugi::xpath_query q(utf8(env, e).c_str());
        return f(*reinterpret_cast<pugi::xml_document*>(h), q);
    } catch (const pugi::xpath_exception& x) {
        fail(env, IAE, std::string("XPath error: ") + x.what());
    } catch (const std::exception& x) {
        fail(env, "java/lang/RuntimeException", x.what());
    }
    return R();
}

extern "C" {

JNIEXPORT jlong JNICALL Java_com_dalrilio_viz_xpath_XPath_parseDocument(JNIEnv* env, jclass, jstring text) {
    if (!text) {
        fail(env, IAE, "no document");
        return 0;
    }
    std::string s = utf8(env, text);
    pugi::xml_document* d = new pugi::xml_document;
    pugi::xml_parse_result r = d->load_buffer(s.data(), s.size(), pugi::parse_default, pugi::encoding_utf8);
    if (r) return reinterpret_cast<jlong>(d);
    delete d;
    fail(env, IAE, std::string(r.description()) + " at offset " + std::to_string(r.offset));
    return 0;
}

JNIEXPORT jlong JNICALL Java_com_dalrilio_viz_xpath_XPath_disposeDocument(JNIEnv*, jclass, jlong h) {
    delete reinterpret_cast<pugi::xml_document*>(h);
    return 0;
}

JNIEXPORT void JNICALL Java_com_dalrilio_viz_xpath_XPath_forceCrash(JNIEnv*, jclass) {
    abort();
}

// String value of the expression: "" for an empty node-set.
JNIEXPORT jstring JNICALL Java_com_dalrilio_viz_xpath_XPath_xpathScalar(JNIEnv* env, jclass, jlong h, jstring e) {
    return eval<jstring>(env, h, e, [&](pugi::xml_document& d, pugi::xpath_query& q) {
        return jstr(env, q.evaluate_string(d));
    });
}

// String values of the selected nodes in document order: an empty array when nothing matches.
JNIEXPORT jobjectArray JNICALL Java_com_dalrilio_viz_xpath_XPath_xpathVector(JNIEnv* env, jclass, jlong h, jstring e) {
    return eval<jobjectArray>(env, h, e, [&](pugi::xml_document& d, pugi::xpath_query& q) {
        pugi::xpath_node_set ns = q.evaluate_node_set(d);
        ns.sort();
        pugi::xpath_query self(".");
        jobjectArray a = env->NewObjectArray(ns.size(), env->FindClass("java/lang/String"), nullptr);
        for (size_t i = 0; a && i < ns.size(); ++i) {
            jstring s = jstr(env, self.evaluate_string(ns[i]));
            env->SetObjectArrayElement(a, i, s);
            env->DeleteLocalRef(s);
        }
        return a;
    });
}

JNIEXPORT jint JNICALL Java_com_dalrilio_viz_xpath_XPath_xpathCount(JNIEnv* env, jclass, jlong h, jstring e) {
    return eval<jint>(env, h, e, [&](pugi::xml_document& d, pugi::xpath_query& q) {
        return (jint) q.evaluate_node_set(d).size();
    });
}

}
