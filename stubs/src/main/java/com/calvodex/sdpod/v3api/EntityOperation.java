/* Stand-in for the entity API framework (v3api): see README, "Stand-ins". */
package com.calvodex.sdpod.v3api;

/** The operation an API call makes on an entity. */
public enum EntityOperation
{
    GET, ADD, UPDATE
}
