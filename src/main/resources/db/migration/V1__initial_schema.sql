-- Initial schema. Flyway runs this in schema lanvivio (Main: schemas/defaultSchema "lanvivio",
-- createSchemas(true)), so unqualified names below are created there.
-- Main runs CREATE EXTENSION only after Flyway, and the tables below already use vector types,
-- so the migration creates the extension itself (the migrating role must be allowed to).
CREATE EXTENSION IF NOT EXISTS vector WITH SCHEMA lanvivio;

-- Enum labels are the Java enum constant names (toDatabaseValue()).
CREATE TYPE extension_type_enum    AS ENUM ('JAVA_PROCESSOR');
CREATE TYPE extension_status_enum  AS ENUM ('ACTIVE', 'INACTIVE', 'DISABLED');
CREATE TYPE provider_type_enum     AS ENUM ('OPENAI', 'VLLM', 'TEI', 'LLAMA_CPP', 'VOYAGE', 'COHERE', 'JINA');
CREATE TYPE llm_provider_type_enum AS ENUM ('OPENAI', 'LITELLM_PROXY', 'OPEN_ROUTER', 'VLLM', 'OLLAMA',
                                            'LLAMA_CPP', 'CUSTOM_OPENAI_COMPATIBLE');
CREATE TYPE modality_enum          AS ENUM ('TEXT', 'IMAGE', 'AUDIO', 'VIDEO');
CREATE TYPE distribution_type_enum AS ENUM ('DENSE', 'SPARSE');
CREATE TYPE processing_status_enum AS ENUM ('PENDING', 'PROCESSING', 'COMPLETED', 'FAILED');

CREATE TABLE users (
    user_id               uuid        PRIMARY KEY,
    email                 text        NOT NULL,
    display_name          text        NOT NULL,
    username              text,
    active_date           timestamptz NOT NULL DEFAULT now(),
    inactive_date         timestamptz,
    last_login            timestamptz,
    additional_attributes jsonb       NOT NULL DEFAULT '{}',
    created_at            timestamptz NOT NULL DEFAULT now(),
    updated_at            timestamptz NOT NULL DEFAULT now(),
    created_by_id         uuid        NOT NULL,
    updated_by_id         uuid        NOT NULL
);
CREATE UNIQUE INDEX users_email_key ON users (lower(email));

-- key_hash is the SHA-256 of the full key text (ApiKeys.getUserByApiKey looks keys up by it).
CREATE TABLE api_keys (
    api_key_id    uuid        PRIMARY KEY,
    user_id       uuid        NOT NULL REFERENCES users ON DELETE CASCADE,
    key_prefix    text        NOT NULL,
    key_hash      bytea       NOT NULL UNIQUE,
    status        text        NOT NULL DEFAULT 'ACTIVE' CHECK (status IN ('ACTIVE', 'INACTIVE')),
    labels        jsonb       NOT NULL DEFAULT '{}',
    expires_at    timestamptz,
    last_used_at  timestamptz,
    created_at    timestamptz NOT NULL DEFAULT now(),
    updated_at    timestamptz NOT NULL DEFAULT now(),
    created_by_id uuid        NOT NULL,
    updated_by_id uuid        NOT NULL
);
CREATE INDEX api_keys_user_id_idx ON api_keys (user_id);

-- credentials, capabilities, default_sampling_params and client_config hold protobuf JSON;
-- labels hold a JSON object of strings.
CREATE TABLE embedder (
    embedder_id          uuid                   PRIMARY KEY,
    display_name         text                   NOT NULL,
    description          text,
    provider_type        provider_type_enum     NOT NULL,
    endpoint_url         text                   NOT NULL,
    api_path             text                   NOT NULL DEFAULT '',
    model_identifier     text                   NOT NULL,
    dimensionality       integer                NOT NULL DEFAULT 0,
    distribution_type    distribution_type_enum NOT NULL DEFAULT 'DENSE',
    max_sequence_length  integer,
    supported_modalities modality_enum[]        NOT NULL DEFAULT '{TEXT}',
    credentials          jsonb,
    labels               jsonb,
    version              text,
    monitoring_endpoint  text,
    owner_id             uuid                   NOT NULL,
    created_at           timestamptz            NOT NULL DEFAULT now(),
    updated_at           timestamptz            NOT NULL DEFAULT now(),
    created_by_id        uuid                   NOT NULL,
    updated_by_id        uuid                   NOT NULL
);
CREATE INDEX embedder_owner_id_idx ON embedder (owner_id);

CREATE TABLE reranker (
    reranker_id          uuid               PRIMARY KEY,
    display_name         text               NOT NULL,
    description          text,
    provider_type        provider_type_enum NOT NULL,
    endpoint_url         text               NOT NULL,
    api_path             text               NOT NULL DEFAULT '',
    model_identifier     text               NOT NULL,
    supported_modalities modality_enum[]    NOT NULL DEFAULT '{TEXT}',
    credentials          jsonb,
    labels               jsonb,
    version              text,
    monitoring_endpoint  text,
    owner_id             uuid               NOT NULL,
    created_at           timestamptz        NOT NULL DEFAULT now(),
    updated_at           timestamptz        NOT NULL DEFAULT now(),
    created_by_id        uuid               NOT NULL,
    updated_by_id        uuid               NOT NULL
);
CREATE INDEX reranker_owner_id_idx ON reranker (owner_id);
-- One reranker per {owner, provider, endpoint, path, model, credentials fingerprint}: a copy is ALREADY_EXISTS.
CREATE UNIQUE INDEX reranker_identity_key ON reranker
    (owner_id, provider_type, endpoint_url, api_path, model_identifier, md5(coalesce(credentials::text, '')));

CREATE TABLE llm (
    llm_id                  uuid                   PRIMARY KEY,
    display_name            text                   NOT NULL,
    description             text,
    provider_type           llm_provider_type_enum NOT NULL,
    endpoint_url            text                   NOT NULL,
    api_path                text                   NOT NULL DEFAULT '',
    model_identifier        text                   NOT NULL,
    supported_modalities    modality_enum[],
    credentials             jsonb,
    capabilities            jsonb,
    default_sampling_params jsonb,
    max_context_length      integer,
    client_config           jsonb,
    labels                  jsonb,
    version                 text,
    monitoring_endpoint     text,
    owner_id                uuid                   NOT NULL,
    created_at              timestamptz            NOT NULL DEFAULT now(),
    updated_at              timestamptz            NOT NULL DEFAULT now(),
    created_by_id           uuid                   NOT NULL,
    updated_by_id           uuid                   NOT NULL
);
CREATE INDEX llm_owner_id_idx ON llm (owner_id);
-- One llm per {owner, provider, endpoint, path, model, credentials fingerprint}: a copy is ALREADY_EXISTS.
CREATE UNIQUE INDEX llm_identity_key ON llm
    (owner_id, provider_type, endpoint_url, api_path, model_identifier, md5(coalesce(credentials::text, '')));

-- Extensions.save maps a duplicate (owner, type, name) by this constraint name.
CREATE TABLE extension (
    extension_id   uuid                  PRIMARY KEY,
    display_name   text                  NOT NULL,
    description    text,
    extension_type extension_type_enum   NOT NULL,
    filename       text                  NOT NULL,
    media_type     text                  NOT NULL,
    file_size      bigint                NOT NULL,
    file_hash      text                  NOT NULL,
    plugin_content bytea                 NOT NULL,
    status         extension_status_enum NOT NULL DEFAULT 'ACTIVE',
    owner_id       uuid                  NOT NULL,
    created_at     timestamptz           NOT NULL DEFAULT now(),
    updated_at     timestamptz           NOT NULL DEFAULT now(),
    created_by_id  uuid                  NOT NULL,
    updated_by_id  uuid                  NOT NULL,
    CONSTRAINT extension_owner_id_extension_type_display_name_key
        UNIQUE (owner_id, extension_type, display_name)
);

-- default_chunking_config and chunking_config hold a lanvivio.v1.ChunkingConfig as protobuf JSON.
CREATE TABLE space (
    space_id                uuid        PRIMARY KEY,
    owner_id                uuid        NOT NULL,
    name                    text        NOT NULL,
    labels                  jsonb,
    public_read             boolean     NOT NULL DEFAULT false,
    default_chunking_config jsonb,
    created_at              timestamptz NOT NULL DEFAULT now(),
    updated_at              timestamptz NOT NULL DEFAULT now(),
    created_by_id           uuid        NOT NULL,
    updated_by_id           uuid        NOT NULL
);
CREATE INDEX space_owner_id_idx ON space (owner_id);

-- An embedder still linked to a space cannot be deleted (no cascade on embedder_id).
CREATE TABLE space_embedder (
    space_id                 uuid             NOT NULL REFERENCES space ON DELETE CASCADE,
    embedder_id              uuid             NOT NULL REFERENCES embedder,
    default_retrieval_weight double precision NOT NULL DEFAULT 1.0,
    created_at               timestamptz      NOT NULL DEFAULT now(),
    updated_at               timestamptz      NOT NULL DEFAULT now(),
    created_by_id            uuid             NOT NULL,
    updated_by_id            uuid             NOT NULL,
    PRIMARY KEY (space_id, embedder_id)
);
CREATE INDEX space_embedder_embedder_id_idx ON space_embedder (embedder_id);

-- Deleting a memory (or its space) deletes its chunks and their vectors.
CREATE TABLE memory (
    memory_id               uuid                   PRIMARY KEY,
    space_id                uuid                   NOT NULL REFERENCES space ON DELETE CASCADE,
    original_content        bytea,
    original_content_length bigint,
    original_content_sha256 bytea,
    original_content_ref    text,
    content_type            text                   NOT NULL,
    metadata                jsonb,
    chunking_config         jsonb,
    processing_status       processing_status_enum NOT NULL DEFAULT 'PENDING',
    created_at              timestamptz            NOT NULL DEFAULT now(),
    updated_at              timestamptz            NOT NULL DEFAULT now(),
    created_by_id           uuid                   NOT NULL,
    updated_by_id           uuid                   NOT NULL
);
CREATE INDEX memory_space_id_idx ON memory (space_id, created_at);

CREATE TABLE memory_chunk (
    chunk_id              uuid                   PRIMARY KEY,
    memory_id             uuid                   NOT NULL REFERENCES memory ON DELETE CASCADE,
    chunk_sequence_number integer                NOT NULL,
    chunk_text            text                   NOT NULL,
    vector_status         processing_status_enum NOT NULL DEFAULT 'PENDING',
    start_offset          integer,
    end_offset            integer,
    created_at            timestamptz            NOT NULL DEFAULT now(),
    updated_at            timestamptz            NOT NULL DEFAULT now(),
    created_by_id         uuid                   NOT NULL,
    updated_by_id         uuid                   NOT NULL
);
CREATE INDEX memory_chunk_memory_id_idx ON memory_chunk (memory_id);

-- Widths are Main.DENSE_DIMENSIONS and Main.SPARSE_DIMENSIONS; DocumentProcessor resizes every
-- vector to them. Pointer saves upsert on (chunk_id, embedder_id). Searches use <#> (inner
-- product, TableSpec), which the HNSW index serves; pgvector's HNSW takes at most 1000 non-zero
-- elements per sparsevec, so the sparse table has no vector index and is scanned per embedder
-- and space.
CREATE TABLE dense_chunk_pointer (
    pointer_id       uuid         PRIMARY KEY,
    embedder_id      uuid         NOT NULL REFERENCES embedder ON DELETE CASCADE,
    space_id         uuid         NOT NULL REFERENCES space ON DELETE CASCADE,
    chunk_id         uuid         NOT NULL REFERENCES memory_chunk ON DELETE CASCADE,
    embedding_vector vector(1536) NOT NULL,
    metadata         jsonb,
    created_at       timestamptz  NOT NULL DEFAULT now(),
    updated_at       timestamptz  NOT NULL DEFAULT now(),
    created_by_id    uuid         NOT NULL,
    updated_by_id    uuid         NOT NULL,
    UNIQUE (chunk_id, embedder_id)
);
CREATE INDEX dense_chunk_pointer_embedder_space_idx ON dense_chunk_pointer (embedder_id, space_id);
CREATE INDEX dense_chunk_pointer_embedding_idx ON dense_chunk_pointer USING hnsw (embedding_vector vector_ip_ops);

CREATE TABLE sparse_chunk_pointer (
    pointer_id       uuid              PRIMARY KEY,
    embedder_id      uuid              NOT NULL REFERENCES embedder ON DELETE CASCADE,
    space_id         uuid              NOT NULL REFERENCES space ON DELETE CASCADE,
    chunk_id         uuid              NOT NULL REFERENCES memory_chunk ON DELETE CASCADE,
    embedding_vector sparsevec(524288) NOT NULL,
    metadata         jsonb,
    created_at       timestamptz       NOT NULL DEFAULT now(),
    updated_at       timestamptz       NOT NULL DEFAULT now(),
    created_by_id    uuid              NOT NULL,
    updated_by_id    uuid              NOT NULL,
    UNIQUE (chunk_id, embedder_id)
);
CREATE INDEX sparse_chunk_pointer_embedder_space_idx ON sparse_chunk_pointer (embedder_id, space_id);

-- Background jobs (bgjob.Jobs). status is text: Jobs binds it with setString in IN (...).
CREATE TABLE bg_job (
    id           bigint      GENERATED ALWAYS AS IDENTITY PRIMARY KEY,
    job_type     text        NOT NULL,
    payload      jsonb       NOT NULL,
    status       text        NOT NULL DEFAULT 'pending'
                             CHECK (status IN ('pending', 'running', 'succeeded', 'failed', 'canceled')),
    priority     integer     NOT NULL DEFAULT 0,
    attempts     integer     NOT NULL DEFAULT 0,
    max_attempts integer     NOT NULL,
    run_at       timestamptz NOT NULL DEFAULT now(),
    expires_at   timestamptz,
    perma_fail   boolean     NOT NULL DEFAULT false,
    locked_by    text,
    locked_at    timestamptz,
    lock_token   uuid,
    heartbeat_at timestamptz,
    lease_until  timestamptz,
    last_error   text,
    created_at   timestamptz NOT NULL DEFAULT now(),
    updated_at   timestamptz NOT NULL DEFAULT now()
);
CREATE INDEX bg_job_dequeue_idx ON bg_job (priority DESC, run_at, id) WHERE status = 'pending';
CREATE INDEX bg_job_status_updated_idx ON bg_job (status, updated_at);

-- Purging deletes bg_job rows only; attempts and references go with them.
CREATE TABLE bg_job_attempt (
    id                  bigint      GENERATED ALWAYS AS IDENTITY PRIMARY KEY,
    job_id              bigint      NOT NULL REFERENCES bg_job ON DELETE CASCADE,
    worker_id           text        NOT NULL,
    status_message      text,
    progress_current    bigint      NOT NULL DEFAULT 0,
    progress_total      bigint,
    progress_unit       text,
    progress_updated_at timestamptz,
    ok                  boolean,
    started_at          timestamptz NOT NULL DEFAULT now(),
    finished_at         timestamptz,
    error_message       text,
    error_stacktrace    text
);
CREATE INDEX bg_job_attempt_job_id_idx ON bg_job_attempt (job_id);

CREATE TABLE bg_job_reference (
    job_id        bigint NOT NULL REFERENCES bg_job ON DELETE CASCADE,
    resource_type text   NOT NULL,
    resource_uuid uuid   NOT NULL,
    PRIMARY KEY (job_id, resource_type, resource_uuid)
);
CREATE INDEX bg_job_reference_resource_idx ON bg_job_reference (resource_type, resource_uuid);

-- Called by the filter SQL generator for exists(path): false, never NULL or an error, for NULL
-- input or a path that is malformed or fails to evaluate.
CREATE FUNCTION jsonb_path_exists_safe(target jsonb, path text) RETURNS boolean
    LANGUAGE plpgsql STABLE AS $$
BEGIN
    RETURN COALESCE(jsonb_path_exists(target, path::jsonpath, '{}', true), false);
EXCEPTION
    WHEN OTHERS THEN
        RETURN false;
END;
$$;
