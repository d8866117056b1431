// Stand-in for Minecraft's VertexFormat: a named vertex layout handed to pipelines.
package com.mojang.blaze3d.vertex;

public record VertexFormat(String name) {
}
